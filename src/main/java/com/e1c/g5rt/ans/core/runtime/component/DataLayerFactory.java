/*
 * Dagger factory that returns the DataContext that a RuntimeModule2 was constructed with. Both get
 * and provideDataLayer go through the static checkedDataLayer, so a module built with a null data
 * layer fails when the value is looked up, not later.
 */
package com.e1c.g5rt.ans.core.runtime.component;

import com.e1c.g5rt.appengine.core.datalayer.runtime.DataContext;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class DataLayerFactory implements Factory<DataContext> {
  private final RuntimeModule2 module;

  public DataLayerFactory(RuntimeModule2 module) {
    this.module = module;
  }

  @Override
  public DataContext get() {
    return provideDataLayer();
  }

  public DataContext provideDataLayer() {
    return checkedDataLayer(module);
  }

  public static DataLayerFactory create(RuntimeModule2 module) {
    return new DataLayerFactory(module);
  }

  /**
   * Throws NullPointerException with the message shown when the value is null.
   */
  public static DataContext checkedDataLayer(RuntimeModule2 instance) {
    return Preconditions.checkNotNull(
        instance.provideDataLayer(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
