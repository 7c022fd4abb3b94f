/*
 * Dagger factory that supplies the ConnectionSource stored in RuntimeModule2. Calls go from get to
 * provideEspi to the static checkedEspi, so every call reads the module's field and a null value
 * is rejected.
 */
package com.e1c.g5rt.ans.core.runtime.component;

import com.e1c.g5rt.appengine.ans.espi.ConnectionSource;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class EspiFactory implements Factory<ConnectionSource> {
  private final RuntimeModule2 module;

  public EspiFactory(RuntimeModule2 module) {
    this.module = module;
  }

  @Override
  public ConnectionSource get() {
    return provideEspi();
  }

  public ConnectionSource provideEspi() {
    return checkedEspi(module);
  }

  public static EspiFactory create(RuntimeModule2 module) {
    return new EspiFactory(module);
  }

  /**
   * Throws NullPointerException with the message below on null.
   */
  public static ConnectionSource checkedEspi(RuntimeModule2 instance) {
    return Preconditions.checkNotNull(
        instance.provideEspi(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
