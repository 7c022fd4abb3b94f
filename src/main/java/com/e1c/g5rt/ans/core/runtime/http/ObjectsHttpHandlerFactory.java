/*
 * A Dagger factory for ObjectsHttpHandler that holds one Provider for each of the handler's nine
 * constructor dependencies. Each get call goes through createHandler, which pulls a value from
 * every provider and constructs a new handler, passing the values in the constructor's parameter
 * order. The static create method wraps a set of providers in a factory, and newInstance builds a
 * handler directly from ready instances.
 */
package com.e1c.g5rt.ans.core.runtime.http;

import com.e1c.g5rt.ans.core.auth.api.AllowedUsersService;
import com.e1c.g5rt.ans.core.auth.api.AuthManager;
import com.e1c.g5rt.ans.core.bootstrap.api.BootstrapService;
import com.e1c.g5rt.ans.core.database.api.QueryExecutor;
import com.e1c.g5rt.ans.core.settings.api.ConnectionSettingsStorage;
import com.e1c.g5rt.ans.core.storage.api.SelectorFactory;
import com.e1c.g5rt.ans.core.storage.api.Storage;
import com.e1c.g5rt.ans.core.storage.treesql.migration.ImageMigration;
import com.e1c.g5rt.ans.core.storage.treesql.migration.ObjectMigrator;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ObjectsHttpHandlerFactory implements Factory<ObjectsHttpHandler> {
  private final Provider<AllowedUsersService> authenticatorProvider;
  private final Provider<AuthManager> accessCheckerProvider;
  private final Provider<BootstrapService> bootstrapServiceProvider;
  private final Provider<Storage> storageProvider;
  private final Provider<SelectorFactory> selectorFactoryProvider;
  private final Provider<ObjectMigrator> versionManagerProvider;
  private final Provider<ConnectionSettingsStorage> settingsServiceProvider;
  private final Provider<QueryExecutor> datasourceRegistryProvider;
  private final Provider<ImageMigration> dataMigratorProvider;

  /**
   * Stores the providers without calling them, so dependencies are resolved only when a handler is
   * built.
   */
  public ObjectsHttpHandlerFactory(
      Provider<AllowedUsersService> authenticatorProvider,
      Provider<AuthManager> accessCheckerProvider,
      Provider<BootstrapService> bootstrapServiceProvider,
      Provider<Storage> storageProvider,
      Provider<SelectorFactory> selectorFactoryProvider,
      Provider<ObjectMigrator> versionManagerProvider,
      Provider<ConnectionSettingsStorage> settingsServiceProvider,
      Provider<QueryExecutor> datasourceRegistryProvider,
      Provider<ImageMigration> dataMigratorProvider) {
    this.authenticatorProvider = authenticatorProvider;
    this.accessCheckerProvider = accessCheckerProvider;
    this.bootstrapServiceProvider = bootstrapServiceProvider;
    this.storageProvider = storageProvider;
    this.selectorFactoryProvider = selectorFactoryProvider;
    this.versionManagerProvider = versionManagerProvider;
    this.settingsServiceProvider = settingsServiceProvider;
    this.datasourceRegistryProvider = datasourceRegistryProvider;
    this.dataMigratorProvider = dataMigratorProvider;
  }

  /**
   * The arguments follow the handler constructor's parameter order, with selectorFactory before
   * versionManager and settingsService before datasourceRegistry, which differs from the field
   * order here. Reordering them would mismatch same-typed slots only if the types lined up, so
   * keep the order as it is.
   */
  public ObjectsHttpHandler createHandler() {
    return new ObjectsHttpHandler(
        authenticatorProvider.get(),
        accessCheckerProvider.get(),
        bootstrapServiceProvider.get(),
        storageProvider.get(),
        selectorFactoryProvider.get(),
        versionManagerProvider.get(),
        settingsServiceProvider.get(),
        datasourceRegistryProvider.get(),
        dataMigratorProvider.get());
  }

  /**
   * Builds the same factory as the constructor and takes the providers in the same order.
   */
  public static ObjectsHttpHandlerFactory create(
      Provider<AllowedUsersService> authenticatorProvider,
      Provider<AuthManager> accessCheckerProvider,
      Provider<BootstrapService> bootstrapServiceProvider,
      Provider<Storage> storageProvider,
      Provider<SelectorFactory> selectorFactoryProvider,
      Provider<ObjectMigrator> versionManagerProvider,
      Provider<ConnectionSettingsStorage> settingsServiceProvider,
      Provider<QueryExecutor> datasourceRegistryProvider,
      Provider<ImageMigration> dataMigratorProvider) {
    return new ObjectsHttpHandlerFactory(
        authenticatorProvider,
        accessCheckerProvider,
        bootstrapServiceProvider,
        storageProvider,
        selectorFactoryProvider,
        versionManagerProvider,
        settingsServiceProvider,
        datasourceRegistryProvider,
        dataMigratorProvider);
  }

  /**
   * Constructs a handler from concrete instances and skips the providers entirely.
   */
  public static ObjectsHttpHandler newInstance(
      AllowedUsersService authenticator,
      AuthManager accessChecker,
      BootstrapService bootstrapService,
      Storage storage,
      SelectorFactory selectorFactory,
      ObjectMigrator versionManager,
      ConnectionSettingsStorage settingsService,
      QueryExecutor datasourceRegistry,
      ImageMigration dataMigrator) {
    return new ObjectsHttpHandler(
        authenticator,
        accessChecker,
        bootstrapService,
        storage,
        selectorFactory,
        versionManager,
        settingsService,
        datasourceRegistry,
        dataMigrator);
  }

  /**
   * Each call returns a newly constructed handler.
   */
  @Override
  public ObjectsHttpHandler get() {
    return createHandler();
  }
}
