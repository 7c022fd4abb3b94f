/*
 * Builds DeleteUndoHandler instances for Dagger from five providers. get() reads each provider
 * once per call and passes the values to newInstance in constructor order. create wraps the
 * providers in a new factory, and newInstance builds a handler directly from values already at
 * hand.
 */
package com.e1c.g5rt.ans.core.runtime.http;

import com.e1c.g5rt.ans.core.auth.api.AllowedUsersService;
import com.e1c.g5rt.ans.core.auth.api.AuthManager;
import com.e1c.g5rt.ans.core.storage.api.Storage;
import com.e1c.g5rt.ans.core.storage.api.VersionHolder;
import com.e1c.g5rt.ans.core.storage.treesql.migration.MigrationObjectQuery;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DeleteUndoHandlerFactory implements Factory<DeleteUndoHandler> {
  private final Provider<AllowedUsersService> authManagerProvider;

  private final Provider<AuthManager> accessCheckerProvider;

  private final Provider<Storage> baseStorageProvider;

  private final Provider<MigrationObjectQuery> migratorProvider;

  /**
   * Supplies the VersionHolder that the handler uses only to run immediate garbage collection.
   */
  private final Provider<VersionHolder> storageProvider;

  public DeleteUndoHandlerFactory(Provider<AllowedUsersService> authManagerProvider,
      Provider<AuthManager> accessCheckerProvider, Provider<Storage> baseStorageProvider,
      Provider<MigrationObjectQuery> migratorProvider, Provider<VersionHolder> storageProvider) {
    this.authManagerProvider = authManagerProvider;
    this.accessCheckerProvider = accessCheckerProvider;
    this.baseStorageProvider = baseStorageProvider;
    this.migratorProvider = migratorProvider;
    this.storageProvider = storageProvider;
  }

  @Override
  public DeleteUndoHandler get() {
    // Argument order must match the DeleteUndoHandler constructor: auth service, access checker,
    // base storage, migration query, then version holder.
    return newInstance(authManagerProvider.get(), accessCheckerProvider.get(), baseStorageProvider.get(), migratorProvider.get(), storageProvider.get());
  }

  public static DeleteUndoHandlerFactory create(Provider<AllowedUsersService> authManagerProvider,
      Provider<AuthManager> accessCheckerProvider, Provider<Storage> baseStorageProvider,
      Provider<MigrationObjectQuery> migratorProvider, Provider<VersionHolder> storageProvider) {
    return new DeleteUndoHandlerFactory(authManagerProvider, accessCheckerProvider, baseStorageProvider, migratorProvider, storageProvider);
  }

  public static DeleteUndoHandler newInstance(AllowedUsersService authManager,
      AuthManager accessChecker, Storage baseStorage, MigrationObjectQuery migrator,
      VersionHolder storage) {
    // Each call returns a new handler, and whether its dependencies are shared depends only on
    // what the caller passes in.
    return new DeleteUndoHandler(authManager, accessChecker, baseStorage, migrator, storage);
  }
}
