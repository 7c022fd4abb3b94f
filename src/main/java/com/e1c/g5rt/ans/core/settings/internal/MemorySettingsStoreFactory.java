/*
 * Dagger factory for MemorySettingsStore: create hands out one shared stateless factory, while get
 * and newInstance each build a new, empty store.
 */
package com.e1c.g5rt.ans.core.settings.internal;

import dagger.internal.Factory;

public final class MemorySettingsStoreFactory implements Factory<MemorySettingsStore> {
  private static final MemorySettingsStoreFactory INSTANCE = new MemorySettingsStoreFactory();

  @Override
  public MemorySettingsStore get() {
    return newInstance();
  }

  public static MemorySettingsStoreFactory create() {
    return INSTANCE;
  }

  public static MemorySettingsStore newInstance() {
    return new MemorySettingsStore();
  }
}
