/*
 * Dagger Factory for LinkMigration that holds one provider for each constructor argument: base
 * storage, connection source and object query. createInstance, and get, which delegates to it, ask
 * every provider again and build a new LinkMigration each time. create only wraps the providers,
 * and newInstance skips them and takes the three values directly.
 */
package com.e1c.g5rt.ans.core.storage.treesql.migration;

import com.e1c.g5rt.ans.core.storage.api.Storage;
import com.e1c.g5rt.appengine.ans.espi.ConnectionSource;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Instantiates {@link LinkMigration} with DI.
 */
public final class LinkMigrationFactory implements Factory<LinkMigration> {
  private final Provider<Storage> baseStorageProvider;
  private final Provider<ConnectionSource> espiProvider;
  private final Provider<MigrationObjectQuery> objectQueryProvider;

  public LinkMigrationFactory(
      Provider<Storage> baseStorageProvider,
      Provider<ConnectionSource> espiProvider,
      Provider<MigrationObjectQuery> objectQueryProvider) {
    this.baseStorageProvider = baseStorageProvider;
    this.espiProvider = espiProvider;
    this.objectQueryProvider = objectQueryProvider;
  }

  public LinkMigration createInstance() {
    // Arguments follow the constructor's order of storage, connection source and object query, and
    // the connection source must also pass the cast inside that constructor.
    return new LinkMigration(baseStorageProvider.get(), espiProvider.get(), objectQueryProvider.get());
  }

  public static LinkMigrationFactory create(
      Provider<Storage> baseStorageProvider,
      Provider<ConnectionSource> espiProvider,
      Provider<MigrationObjectQuery> objectQueryProvider) {
    return new LinkMigrationFactory(baseStorageProvider, espiProvider, objectQueryProvider);
  }

  public static LinkMigration newInstance(Storage baseStorage,
      ConnectionSource espi, MigrationObjectQuery objQuery) {
    return new LinkMigration(baseStorage, espi, objQuery);
  }

  @Override
  public LinkMigration get() {
    return createInstance();
  }
}
