/*
 * Builds TileServerImpl from providers of the HTTP client, storage and selector factory. get
 * resolves all three and constructs a new instance on each call, create wraps the providers, and
 * newInstance constructs directly from ready dependencies; it can reach the package-private
 * TileServerImpl constructor because both classes share a package.
 */
package com.e1c.g5rt.ans.core.tileServer.internal;

import com.e1c.g5rt.ans.core.storage.api.SelectorFactory;
import com.e1c.g5rt.ans.core.storage.api.Storage;
import com.e1c.g5rt.appliedobjects.httpclient.api.IHttpClient;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class TileServerImplFactory implements Factory<TileServerImpl> {
  private final Provider<IHttpClient> httpClientProvider;

  private final Provider<Storage> storageProvider;

  private final Provider<SelectorFactory> queryFactoryProvider;

  public TileServerImplFactory(Provider<IHttpClient> httpClientProvider,
      Provider<Storage> storageProvider, Provider<SelectorFactory> queryFactoryProvider) {
    this.httpClientProvider = httpClientProvider;
    this.storageProvider = storageProvider;
    this.queryFactoryProvider = queryFactoryProvider;
  }

  @Override
  public TileServerImpl get() {
    return newInstance(httpClientProvider.get(), storageProvider.get(), queryFactoryProvider.get());
  }

  public static TileServerImplFactory create(Provider<IHttpClient> httpClientProvider,
      Provider<Storage> storageProvider, Provider<SelectorFactory> queryFactoryProvider) {
    return new TileServerImplFactory(httpClientProvider, storageProvider, queryFactoryProvider);
  }

  public static TileServerImpl newInstance(IHttpClient httpClient, Storage storage,
      SelectorFactory queryFactory) {
    return new TileServerImpl(httpClient, storage, queryFactory);
  }
}
