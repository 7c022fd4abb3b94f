/*
 * Builds VersionHandler from providers of DatabaseInfo and ObjectMigrator. get delegates to
 * newHandler, which asks each provider again on every call, so each call returns a fresh handler.
 */
package com.e1c.g5rt.ans.core.runtime.http;

import com.e1c.g5rt.ans.core.database.api.DatabaseInfo;
import com.e1c.g5rt.ans.core.storage.treesql.migration.ObjectMigrator;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings("all")
public final class VersionHandlerFactory implements Factory<VersionHandler> {
  private final Provider<DatabaseInfo> databaseProvider;

  private final Provider<ObjectMigrator> migrationProvider;

  public VersionHandlerFactory(final Provider<DatabaseInfo> databaseProvider,
      final Provider<ObjectMigrator> migrationProvider) {
    this.databaseProvider = databaseProvider;
    this.migrationProvider = migrationProvider;
  }

  public VersionHandler newHandler() {
    return new VersionHandler(databaseProvider.get(), migrationProvider.get());
  }

  /**
   * Only stores the providers; no handler is built until get or newHandler runs.
   */
  public static VersionHandlerFactory create(final Provider<DatabaseInfo> databaseProvider,
      final Provider<ObjectMigrator> migrationProvider) {
    return new VersionHandlerFactory(databaseProvider, migrationProvider);
  }

  /**
   * Builds the handler directly from ready dependencies, bypassing the providers.
   */
  public static VersionHandler newInstance(final DatabaseInfo database,
      final ObjectMigrator migrationService) {
    return new VersionHandler(database, migrationService);
  }

  @Override
  public VersionHandler get() {
    return newHandler();
  }
}
