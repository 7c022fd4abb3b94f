/*
 * Builds SystemDataMigration through Dagger's Factory interface from ten dependency providers,
 * covering settings, storage, selectors, object lookup, migration queries, the tree SQL migration,
 * the object migrator, folders, the app engine runtime and blob storage. The constructor only
 * stores the providers, and nothing is resolved until get() is called. Each get() call then
 * resolves all ten providers and passes the results, in a fixed order, to newInstance, which calls
 * the SystemDataMigration constructor. No instance is cached, so every call builds a new migration
 * service.
 */
package com.e1c.g5rt.ans.core.storage.treesql.migration;

import com.e1c.g5rt.ans.core.blobStorage.api.BlobStore;
import com.e1c.g5rt.ans.core.folders.api.FolderService;
import com.e1c.g5rt.ans.core.runtime.api.ObjectLookup;
import com.e1c.g5rt.ans.core.settings.api.ConnectionSettingsStorage;
import com.e1c.g5rt.ans.core.storage.api.SelectorFactory;
import com.e1c.g5rt.ans.core.storage.api.Storage;
import com.e1c.g5rt.appengine.ans.runtime.api.AppEngineRuntime;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MigrationServiceFactory implements Factory<SystemDataMigration> {
  private final Provider<ConnectionSettingsStorage> settingsProvider;

  private final Provider<Storage> storageProvider;

  private final Provider<SelectorFactory> queryFactoryProvider;

  private final Provider<ObjectLookup> runtimeProvider;

  /**
   * Supplies the MigrationObjectQuery, which can be a DashboardRecordStore produced by its own
   * factory.
   */
  private final Provider<MigrationObjectQuery> migrationProvider;

  private final Provider<TreeSqlMigration> contextProvider;

  private final Provider<ObjectMigrator> handlerProvider;

  private final Provider<FolderService> folderServiceProvider;

  private final Provider<AppEngineRuntime> appEngineRuntimeProvider;

  private final Provider<BlobStore> blobStorageProvider;

  public MigrationServiceFactory(Provider<ConnectionSettingsStorage> settingsProvider,
      Provider<Storage> storageProvider, Provider<SelectorFactory> queryFactoryProvider,
      Provider<ObjectLookup> runtimeProvider, Provider<MigrationObjectQuery> migrationProvider,
      Provider<TreeSqlMigration> contextProvider, Provider<ObjectMigrator> handlerProvider,
      Provider<FolderService> folderServiceProvider,
      Provider<AppEngineRuntime> appEngineRuntimeProvider,
      Provider<BlobStore> blobStorageProvider) {
    this.settingsProvider = settingsProvider;
    this.storageProvider = storageProvider;
    this.queryFactoryProvider = queryFactoryProvider;
    this.runtimeProvider = runtimeProvider;
    this.migrationProvider = migrationProvider;
    this.contextProvider = contextProvider;
    this.handlerProvider = handlerProvider;
    this.folderServiceProvider = folderServiceProvider;
    this.appEngineRuntimeProvider = appEngineRuntimeProvider;
    this.blobStorageProvider = blobStorageProvider;
  }

  @Override
  public SystemDataMigration get() {
    // The providers are resolved in the same order as newInstance's parameters. Reordering these
    // arguments would pass dependencies of the same type into the wrong slots, for example
    // swapping the storage or providers of matching types.
    return newInstance(settingsProvider.get(), storageProvider.get(), queryFactoryProvider.get(), runtimeProvider.get(), migrationProvider.get(), contextProvider.get(), handlerProvider.get(), folderServiceProvider.get(), appEngineRuntimeProvider.get(), blobStorageProvider.get());
  }

  public static MigrationServiceFactory create(
      Provider<ConnectionSettingsStorage> settingsProvider,
      Provider<Storage> storageProvider,
      Provider<SelectorFactory> queryFactoryProvider,
      Provider<ObjectLookup> runtimeProvider,
      Provider<MigrationObjectQuery> migrationProvider,
      Provider<TreeSqlMigration> contextProvider,
      Provider<ObjectMigrator> handlerProvider,
      Provider<FolderService> folderServiceProvider,
      Provider<AppEngineRuntime> appEngineRuntimeProvider,
      Provider<BlobStore> blobStorageProvider) {
    // Plain static construction that keeps the providers unresolved until get() is called.
    return new MigrationServiceFactory(settingsProvider, storageProvider, queryFactoryProvider, runtimeProvider, migrationProvider, contextProvider, handlerProvider, folderServiceProvider, appEngineRuntimeProvider, blobStorageProvider);
  }

  public static SystemDataMigration newInstance(ConnectionSettingsStorage settingsStorage,
      Storage storage, SelectorFactory queryFactory, ObjectLookup runtime,
      MigrationObjectQuery migrationObjectQuery, TreeSqlMigration migrationContextHandle,
      ObjectMigrator handler, FolderService folderService, AppEngineRuntime appEngineRuntime,
      BlobStore blobStorage) {
    // The arguments must follow the parameter order of SystemDataMigration's constructor.
    return new SystemDataMigration(settingsStorage, storage, queryFactory, runtime, migrationObjectQuery, migrationContextHandle, handler, folderService, appEngineRuntime, blobStorage);
  }
}
