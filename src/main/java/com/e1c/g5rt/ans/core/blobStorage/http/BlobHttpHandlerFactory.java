/*
 * Dagger factory for BlobHttpHandler that holds providers for the auth manager and blob service
 * and builds a handler from their current values.
 */
package com.e1c.g5rt.ans.core.blobStorage.http;

import com.e1c.g5rt.ans.core.auth.api.AuthManager;
import com.e1c.g5rt.ans.core.blobStorage.api.BlobUrlService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BlobHttpHandlerFactory
    implements Factory<BlobHttpHandler>
{
    private final Provider<AuthManager> authProvider;
    private final Provider<BlobUrlService> blobServiceProvider;

    public BlobHttpHandlerFactory(
        Provider<AuthManager> authProvider,
        Provider<BlobUrlService> blobServiceProvider)
    {
      this.authProvider = authProvider;
      this.blobServiceProvider = blobServiceProvider;
    }

    public BlobHttpHandler createInstance()
    {
        return new BlobHttpHandler(authProvider.get(), blobServiceProvider.get());
    }

    /**
     * Only wraps the given providers; nothing is resolved until get is called.
     */
    public static BlobHttpHandlerFactory create(
        Provider<AuthManager> authProvider,
        Provider<BlobUrlService> blobServiceProvider)
    {
        return new BlobHttpHandlerFactory(authProvider, blobServiceProvider);
    }

    /**
     * Builds a handler from ready instances, skipping the providers.
     */
    public static BlobHttpHandler newInstance(AuthManager authProvider, BlobUrlService blobService)
    {
        return new BlobHttpHandler(authProvider, blobService);
    }

    @Override
    public BlobHttpHandler get()
    {
        // Nothing is cached: each call asks both providers again and returns a new handler.
        return createInstance();
    }
}
