/*
 * Dagger factory for BlobServiceImpl that holds providers for the storage, selector factory and
 * blob store, and builds a service from their current values.
 */
package com.e1c.g5rt.ans.core.blobStorage.internal;

import com.e1c.g5rt.ans.core.blobStorage.api.BlobStore;
import com.e1c.g5rt.ans.core.storage.api.SelectorFactory;
import com.e1c.g5rt.ans.core.storage.api.Storage;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BlobServiceImplFactory implements Factory<BlobServiceImpl> {
  /**
   * Supplies the storage for the constructor's BaseStorage-named parameter; the name is not
   * checked here, so the caller of create decides which storage it is.
   */
  private final Provider<Storage> storageProvider;

  private final Provider<SelectorFactory> filterFactoryProvider;

  private final Provider<BlobStore> blobManagerProvider;

  public BlobServiceImplFactory(
      Provider<Storage> storageProvider,
      Provider<SelectorFactory> filterFactoryProvider,
      Provider<BlobStore> blobManagerProvider) {
    this.storageProvider = storageProvider;
    this.filterFactoryProvider = filterFactoryProvider;
    this.blobManagerProvider = blobManagerProvider;
  }

  public BlobServiceImpl createInstance() {
    return new BlobServiceImpl(
        storageProvider.get(), filterFactoryProvider.get(), blobManagerProvider.get());
  }

  public static BlobServiceImplFactory create(
      Provider<Storage> storageProvider,
      Provider<SelectorFactory> filterFactoryProvider,
      Provider<BlobStore> blobManagerProvider) {
    return new BlobServiceImplFactory(storageProvider, filterFactoryProvider, blobManagerProvider);
  }

  /**
   * Builds a service directly from ready dependencies.
   */
  public static BlobServiceImpl newInstance(
      Storage storage, SelectorFactory filterFactory, BlobStore blobManager) {
    return new BlobServiceImpl(storage, filterFactory, blobManager);
  }

  @Override
  public BlobServiceImpl get() {
    // Each get builds a new service instance.
    return createInstance();
  }
}
