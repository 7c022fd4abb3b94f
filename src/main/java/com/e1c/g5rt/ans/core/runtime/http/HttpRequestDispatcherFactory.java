/*
 * Factory for HttpRequestDispatcher. It holds one Provider per constructor dependency, twelve in
 * all. On each get or createDispatcher call, it asks every provider for a value and passes the
 * values in the dispatcher's constructor order. The static create overloads either build a factory
 * from providers or construct a dispatcher straight from ready instances. Each argument has a
 * distinct type, including the two differently parameterized Sets, so a call with arguments out of
 * order fails to compile rather than mixing up dependencies.
 */
package com.e1c.g5rt.ans.core.runtime.http;

import com.e1c.g5rt.ans.core.auth.api.AllowedUsersService;
import com.e1c.g5rt.ans.core.auth.api.AuthManager;
import com.e1c.g5rt.ans.core.database.api.QueryExecutor;
import com.e1c.g5rt.ans.core.database.queries.QueryPlanner;
import com.e1c.g5rt.ans.core.runtime.api.HttpRequestHandler;
import com.e1c.g5rt.ans.core.settings.api.ConnectionSettingsStorage;
import com.e1c.g5rt.ans.core.storage.api.RequestScopedStorage;
import com.e1c.g5rt.ans.core.storage.api.SelectorFactory;
import com.e1c.g5rt.ans.core.storage.api.Storage;
import com.e1c.g5rt.appengine.core.datalayer.runtime.DataContext;
import com.e1c.g5rt.appengine.core.datalayer.runtime.DataLayerListener;
import com.e1c.g5rt.appengine.core.entity.runtime.EntityRuntime;
import dagger.internal.Factory;

import java.util.Set;

import javax.inject.Provider;

public final class HttpRequestDispatcherFactory implements Factory<HttpRequestDispatcher> {
  private final Provider<AllowedUsersService> authServiceProvider;

  private final Provider<AuthManager> authContextProvider;

  private final Provider<QueryExecutor> databaseServiceProvider;

  private final Provider<ConnectionSettingsStorage> settingsServiceProvider;

  private final Provider<QueryPlanner> queryServiceProvider;

  private final Provider<DataContext> dataLayerProvider;

  private final Provider<EntityRuntime> entityRuntimeProvider;

  private final Provider<Set<DataLayerListener>> dataLayerListenersProvider;

  /**
   * Supplies the dispatcher's baseStorage argument. The field itself carries no qualifier, so
   * whoever calls create must pass the provider for the BaseStorage-named binding to match what
   * the injected constructor expects.
   */
  private final Provider<Storage> baseStorageProvider;

  private final Provider<SelectorFactory> storageProviderProvider;

  /**
   * Yields the set of handlers that each dispatcher scans in iteration order.
   */
  private final Provider<Set<HttpRequestHandler>> handlersProvider;

  private final Provider<RequestScopedStorage> storageCacheProvider;

  /**
   * Only stores the providers; nothing is resolved until createDispatcher runs.
   */
  public HttpRequestDispatcherFactory(Provider<AllowedUsersService> authServiceProvider,
      Provider<AuthManager> authContextProvider, Provider<QueryExecutor> databaseServiceProvider,
      Provider<ConnectionSettingsStorage> settingsServiceProvider,
      Provider<QueryPlanner> queryServiceProvider, Provider<DataContext> dataLayerProvider,
      Provider<EntityRuntime> entityRuntimeProvider,
      Provider<Set<DataLayerListener>> dataLayerListenersProvider,
      Provider<Storage> baseStorageProvider, Provider<SelectorFactory> storageProviderProvider,
      Provider<Set<HttpRequestHandler>> handlersProvider,
      Provider<RequestScopedStorage> storageCacheProvider) {
    this.authServiceProvider = authServiceProvider;
    this.authContextProvider = authContextProvider;
    this.databaseServiceProvider = databaseServiceProvider;
    this.settingsServiceProvider = settingsServiceProvider;
    this.queryServiceProvider = queryServiceProvider;
    this.dataLayerProvider = dataLayerProvider;
    this.entityRuntimeProvider = entityRuntimeProvider;
    this.dataLayerListenersProvider = dataLayerListenersProvider;
    this.baseStorageProvider = baseStorageProvider;
    this.storageProviderProvider = storageProviderProvider;
    this.handlersProvider = handlersProvider;
    this.storageCacheProvider = storageCacheProvider;
  }

  /**
   * Resolves all twelve providers on every call, so each dispatcher receives whatever instances
   * the providers supply at that moment. The argument order mirrors the dispatcher constructor.
   */
  public HttpRequestDispatcher createDispatcher() {
    return new HttpRequestDispatcher(authServiceProvider.get(), authContextProvider.get(),
        databaseServiceProvider.get(), settingsServiceProvider.get(), queryServiceProvider.get(),
        dataLayerProvider.get(), entityRuntimeProvider.get(), dataLayerListenersProvider.get(),
        baseStorageProvider.get(), storageProviderProvider.get(), handlersProvider.get(),
        storageCacheProvider.get());
  }

  /**
   * Wraps the given providers in a new factory without resolving any of them.
   */
  public static HttpRequestDispatcherFactory create(Provider<AllowedUsersService> authServiceProvider,
      Provider<AuthManager> authContextProvider,
      Provider<QueryExecutor> databaseServiceProvider,
      Provider<ConnectionSettingsStorage> settingsServiceProvider,
      Provider<QueryPlanner> queryServiceProvider,
      Provider<DataContext> dataLayerProvider,
      Provider<EntityRuntime> entityRuntimeProvider,
      Provider<Set<DataLayerListener>> dataLayerListenersProvider,
      Provider<Storage> baseStorageProvider, Provider<SelectorFactory> storageProviderProvider,
      Provider<Set<HttpRequestHandler>> handlersProvider,
      Provider<RequestScopedStorage> storageCacheProvider) {
    return new HttpRequestDispatcherFactory(authServiceProvider, authContextProvider,
        databaseServiceProvider, settingsServiceProvider, queryServiceProvider, dataLayerProvider,
        entityRuntimeProvider, dataLayerListenersProvider, baseStorageProvider,
        storageProviderProvider, handlersProvider, storageCacheProvider);
  }

  /**
   * Bypasses providers and builds a dispatcher directly from ready instances, in the same order as
   * the constructor.
   */
  public static HttpRequestDispatcher create(AllowedUsersService authService, AuthManager authContext,
      QueryExecutor databaseService, ConnectionSettingsStorage settingsService,
      QueryPlanner queryService, DataContext dataLayer, EntityRuntime entityRuntime,
      Set<DataLayerListener> dataLayerListeners, Storage baseStorage,
      SelectorFactory storageProvider, Set<HttpRequestHandler> handlers,
      RequestScopedStorage storageCache) {
    return new HttpRequestDispatcher(authService, authContext, databaseService, settingsService, queryService, dataLayer, entityRuntime, dataLayerListeners, baseStorage, storageProvider, handlers, storageCache);
  }

  /**
   * Delegates to createDispatcher, so get and createDispatcher always produce equivalent, newly
   * built dispatchers.
   */
  @Override
  public HttpRequestDispatcher get() {
    return createDispatcher();
  }
}
