/*
 * Dagger factory that returns the set of DataLayerListener instances passed to RuntimeModule2.
 * Every get reads the module again. The set is the module's own object, not a copy.
 */
package com.e1c.g5rt.ans.core.runtime.component;

import com.e1c.g5rt.appengine.core.datalayer.runtime.DataLayerListener;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.Set;

public final class DatalayerListenersFactory implements Factory<Set<DataLayerListener>> {
  private final RuntimeModule2 module;

  public DatalayerListenersFactory(RuntimeModule2 module) {
    this.module = module;
  }

  @Override
  public Set<DataLayerListener> get() {
    return provideDatalayerListeners();
  }

  public Set<DataLayerListener> provideDatalayerListeners() {
    return checkedDatalayerListeners(module);
  }

  public static DatalayerListenersFactory create(RuntimeModule2 module) {
    return new DatalayerListenersFactory(module);
  }

  /**
   * Null becomes a NullPointerException, while an empty set is returned as is.
   */
  public static Set<DataLayerListener> checkedDatalayerListeners(RuntimeModule2 instance) {
    return Preconditions.checkNotNull(
        instance.provideDatalayerListeners(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
