/*
 * Dagger factory for BootstrapUserStorage that holds providers for the storage, the selector
 * factory and the folder service, and builds a new instance from them on each get. create and
 * provideInstance offer the same construction from providers or from ready values.
 */
package com.e1c.g5rt.ans.core.bootstrap.internal;

import com.e1c.g5rt.ans.core.folders.api.FolderService;
import com.e1c.g5rt.ans.core.storage.api.SelectorFactory;
import com.e1c.g5rt.ans.core.storage.api.Storage;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BootstrapUserStorageFactory implements Factory<BootstrapUserStorage> {
  /**
   * BootstrapUserStorage's constructor marks this dependency as Named BaseStorage; the storage
   * this provider yields is chosen where the factory is created.
   */
  private final Provider<Storage> storageProvider;

  private final Provider<SelectorFactory> queryBuilderProvider;

  private final Provider<FolderService> folderProvider;

  public BootstrapUserStorageFactory(Provider<Storage> storageProvider,
      Provider<SelectorFactory> queryBuilderProvider, Provider<FolderService> folderProvider) {
    this.storageProvider = storageProvider;
    this.queryBuilderProvider = queryBuilderProvider;
    this.folderProvider = folderProvider;
  }

  public BootstrapUserStorage createInstance() {
    return new BootstrapUserStorage(storageProvider.get(), queryBuilderProvider.get(), folderProvider.get());
  }

  public static BootstrapUserStorageFactory create(Provider<Storage> storageProvider,
      Provider<SelectorFactory> queryBuilderProvider, Provider<FolderService> folderProvider) {
    return new BootstrapUserStorageFactory(storageProvider, queryBuilderProvider, folderProvider);
  }

  public static BootstrapUserStorage provideInstance(Storage storageProvider,
      SelectorFactory queryBuilderProvider, FolderService folderProvider) {
    return new BootstrapUserStorage(storageProvider, queryBuilderProvider, folderProvider);
  }

  @Override
  public BootstrapUserStorage get() {
    return createInstance();
  }
}
