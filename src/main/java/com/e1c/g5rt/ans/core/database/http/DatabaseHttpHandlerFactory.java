package com.e1c.g5rt.ans.core.database.http;

import com.e1c.g5rt.ans.core.auth.api.AuthContext;
import com.e1c.g5rt.ans.core.auth.api.AuthService;
import com.e1c.g5rt.ans.core.database.api.DatabaseAdapter;
import com.e1c.g5rt.ans.core.database.api.MetadataService;
import com.e1c.g5rt.ans.core.database.api.SchemaUpdateManager;
import com.e1c.g5rt.ans.core.database.api.TaskStateService;
import com.e1c.g5rt.ans.core.database.queries.ISqlBuilder;
import com.e1c.g5rt.ans.core.settings.api.ConnectionSettingsStorage;
import com.e1c.g5rt.appengine.core.backgroundjob.espi.IBackgroundJobService;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings("rawtypes")
public final class DatabaseHttpHandlerFactory implements Factory<DatabaseHttpHandler> {
  private final Provider<G5ApplicationId> applicationIdProvider;

  private final Provider<IBackgroundJobService> backgroundJobServiceProvider;

  private final Provider<ConnectionSettingsStorage> settingsProvider;

  private final Provider<MetadataService> queryExecutorProvider;

  private final Provider<SchemaUpdateManager> schemaManagerProvider;

  private final Provider<TaskStateService> taskManagerProvider;

  private final Provider<AuthService> authServiceProvider;

  private final Provider<DatabaseAdapter> dbAdapterProvider;

  private final Provider<ISqlBuilder> sqlBuilderProvider;

  private final Provider<AuthContext> authContextProvider;

  public DatabaseHttpHandlerFactory(
      Provider<G5ApplicationId> applicationIdProvider,
      Provider<IBackgroundJobService> backgroundJobServiceProvider,
      Provider<ConnectionSettingsStorage> settingsProvider,
      Provider<MetadataService> queryExecutorProvider,
      Provider<SchemaUpdateManager> schemaManagerProvider,
      Provider<TaskStateService> taskManagerProvider,
      Provider<AuthService> authServiceProvider,
      Provider<DatabaseAdapter> dbAdapterProvider,
      Provider<ISqlBuilder> sqlBuilderProvider,
      Provider<AuthContext> authContextProvider) {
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
    return newInstance(applicationIdProvider.get(), backgroundJobServiceProvider.get(), settingsProvider.get(), queryExecutorProvider.get(), schemaManagerProvider.get(), taskManagerProvider.get(), authServiceProvider.get(), dbAdapterProvider.get(), sqlBuilderProvider.get(), authContextProvider.get());
  }

  public static DatabaseHttpHandlerFactory create(
      Provider<G5ApplicationId> applicationIdProvider,
      Provider<IBackgroundJobService> backgroundJobServiceProvider,
      Provider<ConnectionSettingsStorage> settingsProvider,
      Provider<MetadataService> queryExecutorProvider,
      Provider<SchemaUpdateManager> schemaManagerProvider,
      Provider<TaskStateService> taskManagerProvider,
      Provider<AuthService> authServiceProvider,
      Provider<DatabaseAdapter> dbAdapterProvider,
      Provider<ISqlBuilder> sqlBuilderProvider,
      Provider<AuthContext> authContextProvider) {
    return new DatabaseHttpHandlerFactory(applicationIdProvider, backgroundJobServiceProvider, settingsProvider, queryExecutorProvider, schemaManagerProvider, taskManagerProvider, authServiceProvider, dbAdapterProvider, sqlBuilderProvider, authContextProvider);
  }

  public static DatabaseHttpHandler newInstance(G5ApplicationId applicationId,
      IBackgroundJobService backgroundJobService, ConnectionSettingsStorage settingsStore,
      MetadataService queryExecutor, SchemaUpdateManager schemaManager, TaskStateService taskManager,
      AuthService authService, DatabaseAdapter dbAdapter, ISqlBuilder sqlBuilder,
      AuthContext authContext) {
    return new DatabaseHttpHandler(applicationId, backgroundJobService, settingsStore, queryExecutor, schemaManager, taskManager, authService, dbAdapter, sqlBuilder, authContext);
  }
}
