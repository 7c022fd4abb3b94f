/*
 * Dagger factory for StorageRequestHandler. It holds one provider per constructor dependency. get
 * and createInstance ask each provider for a value on every call and build a new handler, so
 * nothing is cached here. create only wraps the providers into a factory. newInstance skips
 * providers and builds a handler from dependencies the caller already has.
 */
package com.e1c.g5rt.ans.core.storage.http;

import com.e1c.g5rt.ans.core.auth.api.AuthManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class StorageRequestHandlerFactory implements Factory<StorageRequestHandler> {
    private final Provider<com.e1c.g5rt.ans.core.storage.api.Storage> storageProvider;

    private final Provider<com.e1c.g5rt.ans.core.storage.api.SelectorFactory> filterFactoryProvider;

    private final Provider<AuthManager> authServiceProvider;

    private final Provider<com.e1c.g5rt.ans.core.blobStorage.api.BlobStore> blobStorageProvider;

    public StorageRequestHandlerFactory(Provider<com.e1c.g5rt.ans.core.storage.api.Storage> storageProvider,
            Provider<com.e1c.g5rt.ans.core.storage.api.SelectorFactory> filterFactoryProvider,
            Provider<AuthManager> authServiceProvider,
            Provider<com.e1c.g5rt.ans.core.blobStorage.api.BlobStore> blobStorageProvider) {
        this.storageProvider = storageProvider;
        this.filterFactoryProvider = filterFactoryProvider;
        this.authServiceProvider = authServiceProvider;
        this.blobStorageProvider = blobStorageProvider;
    }

    /**
     * Provider values are passed in the constructor's parameter order: storage, selector factory,
     * auth manager, blob store. Reordering them would mismatch the handler's fields.
     */
    public StorageRequestHandler createInstance() {
        return new StorageRequestHandler(
                storageProvider.get(),
                filterFactoryProvider.get(),
                authServiceProvider.get(),
                blobStorageProvider.get());
    }

    /**
     * Only stores the providers; no provider is called until get runs.
     */
    public static StorageRequestHandlerFactory create(Provider<com.e1c.g5rt.ans.core.storage.api.Storage> storageProvider,
            Provider<com.e1c.g5rt.ans.core.storage.api.SelectorFactory> filterFactoryProvider,
            Provider<AuthManager> authServiceProvider,
            Provider<com.e1c.g5rt.ans.core.blobStorage.api.BlobStore> blobStorageProvider) {
        return new StorageRequestHandlerFactory(storageProvider, filterFactoryProvider, authServiceProvider, blobStorageProvider);
    }

    public static StorageRequestHandler newInstance(com.e1c.g5rt.ans.core.storage.api.Storage storage,
            com.e1c.g5rt.ans.core.storage.api.SelectorFactory filterFactory,
            AuthManager authService,
            com.e1c.g5rt.ans.core.blobStorage.api.BlobStore blobStorage) {
        return new StorageRequestHandler(storage, filterFactory, authService, blobStorage);
    }

    @Override
    public StorageRequestHandler get() {
        // Every get yields a distinct handler, because createInstance constructs one each time.
        return createInstance();
    }
    
}
