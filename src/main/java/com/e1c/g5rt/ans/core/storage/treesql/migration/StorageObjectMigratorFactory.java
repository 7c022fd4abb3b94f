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

  private final Provider<SelectorFactory> selectorFactoryProvider;

  public StorageObjectMigratorFactory(Provider<Storage> baseStorageProvider,
      Provider<SelectorFactory> selectorFactoryProvider) {
    this.baseStorageProvider = baseStorageProvider;
    this.selectorFactoryProvider = selectorFactoryProvider;
  }

  @Override
  public StorageObjectMigrator get() {
    return newInstance(baseStorageProvider.get(), selectorFactoryProvider.get());
  }

  public static StorageObjectMigratorFactory create(Provider<Storage> baseStorageProvider,
      Provider<SelectorFactory> selectorFactoryProvider) {
    return new StorageObjectMigratorFactory(baseStorageProvider, selectorFactoryProvider);
  }

  // Builds the migrator directly without providers, passing the storage arguments in the
  // constructor's order.
  public static StorageObjectMigrator newInstance(Storage baseStorage, SelectorFactory selectorFactory) {
    return new StorageObjectMigrator(baseStorage, selectorFactory);
  }
}
