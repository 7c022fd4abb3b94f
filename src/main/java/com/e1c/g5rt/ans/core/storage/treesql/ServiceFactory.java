/*
 * Dagger factory that builds a TreeSqlObjectStorage from five providers: connection source, link
 * repository, object lookup, auth manager and query executor. The instance constructor and
 * create() only store the providers. Each get() call pulls one value from every provider and
 * passes them to the storage constructor in a fixed order. Whether those values are shared or
 * fresh depends on the providers, not on this factory. newTreeSqlObjectStorage skips the providers
 * and takes ready instances.
 */
package com.e1c.g5rt.ans.core.storage.treesql;

import com.e1c.g5rt.ans.core.auth.api.AuthManager;
import com.e1c.g5rt.ans.core.database.api.QueryExecutor;
import com.e1c.g5rt.ans.core.runtime.api.ObjectLookup;
import com.e1c.g5rt.appengine.ans.espi.ConnectionSource;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ServiceFactory implements Factory<TreeSqlObjectStorage> {
  private final Provider<ConnectionSource> connectionProvider;

  private final Provider<LinkRepository> linkProvider;

  private final Provider<ObjectLookup> runtimeProvider;

  private final Provider<AuthManager> authProvider;

  private final Provider<QueryExecutor> databaseProvider;

  public ServiceFactory(
      final Provider<ConnectionSource> connectionProvider, final Provider<LinkRepository> linkProvider,
      final Provider<ObjectLookup> runtimeProvider, final Provider<AuthManager> authProvider,
      final Provider<QueryExecutor> databaseProvider) {
    this.connectionProvider = connectionProvider;
    this.linkProvider = linkProvider;
    this.runtimeProvider = runtimeProvider;
    this.authProvider = authProvider;
    this.databaseProvider = databaseProvider;
  }

  /**
   * Each call builds a new storage and calls every provider once. A provider that builds new
   * objects therefore gives each storage its own collaborator.
   */
  @Override
  public TreeSqlObjectStorage get() {
    return new TreeSqlObjectStorage(
        connectionProvider.get(),
        linkProvider.get(),
        runtimeProvider.get(),
        authProvider.get(),
        databaseProvider.get()
    );
  }

  /**
   * Same as the constructor; it gives generated code a static entry point.
   */
  public static ServiceFactory create(
      final Provider<ConnectionSource> connectionProvider, final Provider<LinkRepository> linkProvider,
      final Provider<ObjectLookup> runtimeProvider, final Provider<AuthManager> authProvider,
      final Provider<QueryExecutor> databaseProvider) {
    return new ServiceFactory(connectionProvider, linkProvider, runtimeProvider, authProvider, databaseProvider);
  }

  /**
   * Proxies {@link TreeSqlObjectStorage#TreeSqlObjectStorage(ConnectionSource,LinkRepository,ObjectLookup,AuthManager,QueryExecutor)}.
   */
  public static TreeSqlObjectStorage newTreeSqlObjectStorage(
        final ConnectionSource connectionProvider, final LinkRepository linkProvider,
        final ObjectLookup runtimeProvider, final AuthManager authProvider, final QueryExecutor databaseProvider) {
    // The parameters keep their provider names but are already resolved instances, so no
    // Provider.get() happens here.
    return new TreeSqlObjectStorage(connectionProvider, linkProvider, runtimeProvider, authProvider, databaseProvider);
  }
}
