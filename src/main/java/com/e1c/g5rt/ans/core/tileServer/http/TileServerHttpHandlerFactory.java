/*
 * Builds a TileServerHttpHandler from four providers: storage, selector factory, auth manager and
 * tile server. create wraps the providers, get resolves each of them and constructs a handler, and
 * newInstance constructs one directly from ready dependencies. The storage provider carries no
 * name here, so whoever supplies it decides which Storage fills the handler's
 * StorageWithOwnerNameDecorator parameter.
 */
package com.e1c.g5rt.ans.core.tileServer.http;

import com.e1c.g5rt.ans.core.auth.api.AuthManager;
import com.e1c.g5rt.ans.core.storage.api.SelectorFactory;
import com.e1c.g5rt.ans.core.storage.api.Storage;
import com.e1c.g5rt.ans.core.tileServer.api.TileServer;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class TileServerHttpHandlerFactory implements Factory<TileServerHttpHandler> {
  private final Provider<Storage> storageProvider;

  private final Provider<SelectorFactory> queryFactoryProvider;

  private final Provider<AuthManager> authServiceProvider;

  private final Provider<TileServer> tileServerProvider;

  public TileServerHttpHandlerFactory(Provider<Storage> storageProvider,
      Provider<SelectorFactory> queryFactoryProvider, Provider<AuthManager> authServiceProvider,
      Provider<TileServer> tileServerProvider) {
    this.storageProvider = storageProvider;
    this.queryFactoryProvider = queryFactoryProvider;
    this.authServiceProvider = authServiceProvider;
    this.tileServerProvider = tileServerProvider;
  }

  @Override
  public TileServerHttpHandler get() {
    return newInstance(storageProvider.get(), queryFactoryProvider.get(), authServiceProvider.get(), tileServerProvider.get());
  }

  public static TileServerHttpHandlerFactory create(Provider<Storage> storageProvider,
      Provider<SelectorFactory> queryFactoryProvider, Provider<AuthManager> authServiceProvider,
      Provider<TileServer> tileServerProvider) {
    return new TileServerHttpHandlerFactory(storageProvider, queryFactoryProvider, authServiceProvider, tileServerProvider);
  }

  // Bypasses the providers, for callers that already hold all four dependencies.
  public static TileServerHttpHandler newInstance(Storage storage, SelectorFactory queryFactory,
      AuthManager authService, TileServer tileServer) {
    return new TileServerHttpHandler(storage, queryFactory, authService, tileServer);
  }
}
