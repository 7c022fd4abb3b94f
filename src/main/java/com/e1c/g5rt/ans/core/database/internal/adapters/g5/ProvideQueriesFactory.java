/*
 * Supplies SqlBuilder instances to the injector. On each get it resolves the planner, executor and
 * temp-table manager from their providers and passes them to G5AdaptersModule.provideQueries.
 * Because the providers are consulted on every call, nothing is cached here. Each result may
 * therefore rest on a different executor or temp-table manager, depending on what those providers
 * return, and every result is checked to be non-null.
 */
package com.e1c.g5rt.ans.core.database.internal.adapters.g5;

import com.e1c.g5.treesql.execution.ITreeSqlConnectionTempTablesManager;
import com.e1c.g5.treesql.execution.ITreeSqlExecutor;
import com.e1c.g5rt.ans.core.database.queries.QueryPlanner;
import com.e1c.g5rt.ans.core.database.queries.SqlBuilder;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ProvideQueriesFactory implements Factory<SqlBuilder> {
  private final G5AdaptersModule module;

  private final Provider<QueryPlanner> adaptersProvider;

  private final Provider<ITreeSqlExecutor> exProvider;

  private final Provider<ITreeSqlConnectionTempTablesManager> tempTablesManagerProvider;

  public ProvideQueriesFactory(
      G5AdaptersModule module,
      Provider<QueryPlanner> adaptersProvider,
      Provider<ITreeSqlExecutor> exProvider,
      Provider<ITreeSqlConnectionTempTablesManager> tempTablesManagerProvider) {
    this.module = module;
    this.adaptersProvider = adaptersProvider;
    this.exProvider = exProvider;
    this.tempTablesManagerProvider = tempTablesManagerProvider;
  }

  @Override
  public SqlBuilder get() {
    return getQueries();
  }

  public SqlBuilder getQueries() {
    // The providers are read in the order planner, executor, temp-table manager each time this
    // runs, and the builder comes from that planner's createSqlBuilder.
    return provideQueries(module, adaptersProvider.get(), exProvider.get(), tempTablesManagerProvider.get());
  }

  public static ProvideQueriesFactory create(
      G5AdaptersModule module,
      Provider<QueryPlanner> adaptersProvider,
      Provider<ITreeSqlExecutor> exProvider,
      Provider<ITreeSqlConnectionTempTablesManager> tempTablesManagerProvider) {
    return new ProvideQueriesFactory(module, adaptersProvider, exProvider, tempTablesManagerProvider);
  }

  public static SqlBuilder provideQueries(G5AdaptersModule instance,
      QueryPlanner adapters,
      ITreeSqlExecutor ex,
      ITreeSqlConnectionTempTablesManager tempTablesManager) {
    // A null from the module fails here with NullPointerException carrying the given message.
    return Preconditions.checkNotNull(instance.provideQueries(adapters, ex, tempTablesManager), "Cannot return null from a non-@Nullable @Provides method");
  }
}
