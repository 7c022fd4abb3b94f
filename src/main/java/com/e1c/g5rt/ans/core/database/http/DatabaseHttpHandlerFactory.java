/*
 * Dagger factory that creates a new DatabaseHttpHandler on each get(), pulling one value from each
 * of its ten providers and passing them to the handler's constructor in declaration order. Whether
 * dependencies are shared between handlers depends on how those providers are scoped. The static
 * create method is the usual entry point for building the factory, and newInstance constructs a
 * handler directly from already-resolved dependencies without any provider.
 */
package com.e1c.g5rt.ans.core.database.http;

import com.e1c.g5rt.ans.core.auth.api.AuthManager;
import com.e1c.g5rt.ans.core.auth.api.AllowedUsersService;
import com.e1c.g5rt.ans.core.database.api.ResponseFactory;
import com.e1c.g5rt.ans.core.database.api.QueryExecutor;
import com.e1c.g5rt.ans.core.database.api.JobService;
import com.e1c.g5rt.ans.core.database.api.BackgroundJobHandler;
import com.e1c.g5rt.ans.core.database.queries.SqlBuilder;
import com.e1c.g5rt.ans.core.settings.api.ConnectionSettingsStorage;
import com.e1c.g5rt.appengine.core.backgroundjob.espi.IBackgroundJobService;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings("rawtypes")
public final class DatabaseHttpHandlerFactory implements Factory<DatabaseHttpHandler> {
  /**
   * Providers are kept unresolved, so no dependency is obtained until get() is called, and each
   * call asks every provider again.
   */
  private final Provider<G5ApplicationId> applicationIdProvider;

  private final Provider<IBackgroundJobService> backgroundJobServiceProvider;

  private final Provider<ConnectionSettingsStorage> settingsProvider;

  private final Provider<QueryExecutor> queryExecutorProvider;

  private final Provider<JobService> schemaManagerProvider;

  private final Provider<BackgroundJobHandler> taskManagerProvider;

  private final Provider<AllowedUsersService> authServiceProvider;

  private final Provider<ResponseFactory> dbAdapterProvider;

  private final Provider<SqlBuilder> sqlBuilderProvider;

  private final Provider<AuthManager> authContextProvider;

  public DatabaseHttpHandlerFactory(
      Provider<G5ApplicationId> applicationIdProvider,
      Provider<IBackgroundJobService> backgroundJobServiceProvider,
      Provider<ConnectionSettingsStorage> settingsProvider,
      Provider<QueryExecutor> queryExecutorProvider,
      Provider<JobService> schemaManagerProvider,
      Provider<BackgroundJobHandler> taskManagerProvider,
      Provider<AllowedUsersService> authServiceProvider,
      Provider<ResponseFactory> dbAdapterProvider,
      Provider<SqlBuilder> sqlBuilderProvider,
      Provider<AuthManager> authContextProvider) {
    this.applicationIdProvider = applicationIdProvider;
    this.backgroundJobServiceProvider = backgroundJobServiceProvider;
    this.settingsProvider = settingsProvider;
    this.queryExecutorProvider = queryExecutorProvider;
    this.schemaManagerProvider = schemaManagerProvider;
    this.taskManagerProvider = taskManagerProvider;
    this.authServiceProvider = authServiceProvider;
    this.dbAdapterProvider = dbAdapterProvider;
    this.sqlBuilderProvider = sqlBuilderProvider;
    this.authContextProvider = authContextProvider;
  }

  @Override
  public DatabaseHttpHandler get() {
    // Argument order must match newInstance and the handler constructor, because several
    // parameters are interfaces that would be easy to swap if the order drifted.
    return newInstance(applicationIdProvider.get(), backgroundJobServiceProvider.get(), settingsProvider.get(), queryExecutorProvider.get(), schemaManagerProvider.get(), taskManagerProvider.get(), authServiceProvider.get(), dbAdapterProvider.get(), sqlBuilderProvider.get(), authContextProvider.get());
  }

  /**
   * A static alias for the constructor, so callers can build the factory without naming the
   * constructor directly.
   */
  public static DatabaseHttpHandlerFactory create(
      Provider<G5ApplicationId> applicationIdProvider,
      Provider<IBackgroundJobService> backgroundJobServiceProvider,
      Provider<ConnectionSettingsStorage> settingsProvider,
      Provider<QueryExecutor> queryExecutorProvider,
      Provider<JobService> schemaManagerProvider,
      Provider<BackgroundJobHandler> taskManagerProvider,
      Provider<AllowedUsersService> authServiceProvider,
      Provider<ResponseFactory> dbAdapterProvider,
      Provider<SqlBuilder> sqlBuilderProvider,
      Provider<AuthManager> authContextProvider) {
    return new DatabaseHttpHandlerFactory(applicationIdProvider, backgroundJobServiceProvider, settingsProvider, queryExecutorProvider, schemaManagerProvider, taskManagerProvider, authServiceProvider, dbAdapterProvider, sqlBuilderProvider, authContextProvider);
  }

  /**
   * Builds a handler from values that are already resolved; the QueryExecutor passed in must also
   * be a MetadataBinder, because the handler constructor casts it.
   */
  public static DatabaseHttpHandler newInstance(G5ApplicationId applicationId,
      IBackgroundJobService backgroundJobService, ConnectionSettingsStorage settingsStore,
      QueryExecutor queryExecutor, JobService schemaManager, BackgroundJobHandler taskManager,
      AllowedUsersService authService, ResponseFactory dbAdapter, SqlBuilder sqlBuilder,
      AuthManager authContext) {
    return new DatabaseHttpHandler(applicationId, backgroundJobService, settingsStore, queryExecutor, schemaManager, taskManager, authService, dbAdapter, sqlBuilder, authContext);
  }
}
