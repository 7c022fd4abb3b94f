/*
 * Dagger factory that builds a TreeSqlLinkRepository from a connection-source provider and a
 * query-executor provider. The constructor and create() only store the providers. Each get() reads
 * both providers and builds a new repository. newTreeSqlLinkRepository does the same from
 * instances already resolved. The repository constructor casts both arguments to narrower types,
 * so a mismatch only appears when get() runs.
 */
package com.e1c.g5rt.ans.core.storage.treesql;

import com.e1c.g5rt.ans.core.database.api.QueryExecutor;
import com.e1c.g5rt.appengine.ans.espi.ConnectionSource;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TreeSqlLinkRepositoryFactory implements Factory<TreeSqlLinkRepository> {
  private final Provider<ConnectionSource> connectionProvider;

  private final Provider<QueryExecutor> databaseProvider;

  public TreeSqlLinkRepositoryFactory(
      final Provider<ConnectionSource> connectionProvider, final Provider<QueryExecutor> databaseProvider) {
    this.connectionProvider = connectionProvider;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public TreeSqlLinkRepository get() {
    // The connection provider is called first and the query-executor provider second, matching the
    // repository constructor's parameter order.
    return new TreeSqlLinkRepository(
        connectionProvider.get(),
        databaseProvider.get()
    );
  }

  public static TreeSqlLinkRepositoryFactory create(
      final Provider<ConnectionSource> connectionProvider, final Provider<QueryExecutor> databaseProvider) {
    return new TreeSqlLinkRepositoryFactory(connectionProvider, databaseProvider);
  }

  /**
   * Proxies {@link TreeSqlLinkRepository#TreeSqlLinkRepository(ConnectionSource,QueryExecutor)}.
   */
  public static TreeSqlLinkRepository newTreeSqlLinkRepository(
        final ConnectionSource connectionProvider, final QueryExecutor databaseProvider) {
    return new TreeSqlLinkRepository(connectionProvider, databaseProvider);
  }
}
