/*
 * Dagger factory for UsedBlobIdsProvider that holds providers for the connection source and base
 * storage, and builds a provider from them on each get.
 */
package com.e1c.g5rt.ans.core.blobStorage.internal;

import com.e1c.g5rt.ans.core.storage.api.Storage;
import com.e1c.g5rt.appengine.ans.espi.ConnectionSource;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UsedBlobIdsProviderFactory implements
    Factory<UsedBlobIdsProvider>
{
    /**
     * The supplied ConnectionSource must also be an ITreeSqlConnectionProvider, or the provider's
     * constructor fails on its cast.
     */
    private final Provider<com.e1c.g5rt.appengine.ans.espi.ConnectionSource> connectionProvider;
    private final Provider<Storage> storageProvider;

    public UsedBlobIdsProviderFactory(
        Provider<com.e1c.g5rt.appengine.ans.espi.ConnectionSource> connectionProvider,
        Provider<Storage> storageProvider)
    {
      this.connectionProvider = connectionProvider;
      this.storageProvider = storageProvider;
    }

    public UsedBlobIdsProvider createInstance()
    {
        return new UsedBlobIdsProvider(connectionProvider.get(), storageProvider.get());
    }

    public static UsedBlobIdsProviderFactory create(
        Provider<com.e1c.g5rt.appengine.ans.espi.ConnectionSource> connectionProvider,
        Provider<Storage> storageProvider)
    {
        return new UsedBlobIdsProviderFactory(connectionProvider, storageProvider);
    }

    /**
     * Builds a provider directly from ready instances; it can reach the package-private
     * constructor because it shares the package.
     */
    public static UsedBlobIdsProvider newInstance(ConnectionSource connectionProvider, Storage storage)
    {
        return new UsedBlobIdsProvider(connectionProvider, storage);
    }

    @Override
    public UsedBlobIdsProvider get()
    {
        // No caching: each call resolves both providers and creates a new instance.
        return createInstance();
    }
}
