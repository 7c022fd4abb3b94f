/*
 * Dagger factory for TreeSqlGarbageCollector. get calls createInstance, which reads the
 * connection-source and base-storage providers on every call and so builds a new collector each
 * time. create only wraps the two providers in a factory. newInstance builds a collector directly
 * from ready values.
 */
package com.e1c.g5rt.ans.core.storage.treesql.gc;

import com.e1c.g5rt.ans.core.storage.api.Storage;
import com.e1c.g5rt.appengine.ans.espi.ConnectionSource;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TreeSqlGarbageCollectorFactory implements Factory<TreeSqlGarbageCollector> {
  private final Provider<ConnectionSource> connectionProvider;

  private final Provider<Storage> baseStorageProvider;

  public TreeSqlGarbageCollectorFactory(
      Provider<ConnectionSource> connectionProvider, Provider<Storage> baseStorageProvider) {
    this.connectionProvider = connectionProvider;
    this.baseStorageProvider = baseStorageProvider;
  }

  public TreeSqlGarbageCollector createInstance() {
    // The collector's constructor casts the connection source, so a provider that returns
    // something other than an ITreeSqlConnectionProvider makes this call fail.
    return new TreeSqlGarbageCollector(connectionProvider.get(), baseStorageProvider.get());
  }

  public static TreeSqlGarbageCollectorFactory create(
      Provider<ConnectionSource> connectionProvider, Provider<Storage> baseStorageProvider) {
    return new TreeSqlGarbageCollectorFactory(connectionProvider, baseStorageProvider);
  }

  public static TreeSqlGarbageCollector newInstance(
      ConnectionSource connectionProvider, Storage baseStorage) {
    return new TreeSqlGarbageCollector(connectionProvider, baseStorage);
  }

  @Override
  public TreeSqlGarbageCollector get() {
    return createInstance();
  }
}
