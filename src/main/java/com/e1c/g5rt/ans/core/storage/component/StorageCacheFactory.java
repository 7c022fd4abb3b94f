/*
 * Dagger Factory that supplies the StorageObject cache by calling StorageCacheModule.provideCache
 * and rejects a null result. The module returns its single field, so every get on the same module
 * instance yields the same cache.
 */
package com.e1c.g5rt.ans.core.storage.component;

import com.e1c.g5rt.ans.core.storage.api.StorageObject;
import com.e1c.g5rt.ans.core.utils.Cache;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class StorageCacheFactory implements Factory<Cache<StorageObject>> {
  private final StorageCacheModule module;

  public StorageCacheFactory(StorageCacheModule module) {
    this.module = module;
  }

  @Override
  public Cache<StorageObject> get() {
    return provideCache(module);
  }

  public static StorageCacheFactory create(StorageCacheModule module) {
    return new StorageCacheFactory(module);
  }

  /** Proxies {@link StorageCacheModule#provideCache()}. */
  public static Cache<StorageObject> provideCache(StorageCacheModule instance) {
    // checkNotNull throws a NullPointerException with this message if the module returns null,
    // because the provider method is not marked nullable.
    return Preconditions.checkNotNull(instance.provideCache(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
