package com.e1c.g5rt.ans.core.storage.treesql.migration;

import com.e1c.g5rt.ans.core.storage.api.SelectorFactory;
import com.e1c.g5rt.ans.core.storage.api.Storage;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class StorageObjectMigratorFactory implements Factory<StorageObjectMigrator> {
  private final Provider<Storage> baseStorageProvider;

  private final Provider<SelectorFactory> storageProvider;

  public StorageObjectMigratorFactory(Provider<Storage> baseStorageProvider,
      Provider<SelectorFactory> storageProvider) {
    this.baseStorageProvider = baseStorageProvider;
    this.storageProvider = storageProvider;
  }

  @Override
  public StorageObjectMigrator get() {
    return newInstance(baseStorageProvider.get(), storageProvider.get());
  }

  public static StorageObjectMigratorFactory create(Provider<Storage> baseStorageProvider,
      Provider<SelectorFactory> storageProvider) {
    return new StorageObjectMigratorFactory(baseStorageProvider, storageProvider);
  }

  // Builds the migrator directly without providers, passing the storage arguments in the
  // constructor's order.
  public static StorageObjectMigrator newInstance(Storage baseStorage, SelectorFactory storage) {
    return new StorageObjectMigrator(baseStorage, storage);
  }
}
