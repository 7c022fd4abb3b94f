/*
 * Builds DashboardRecordStore instances through Dagger's Factory interface. Each call to get()
 * fetches a Storage and a SelectorFactory from the providers and constructs a new store, with no
 * caching; create wraps the providers, and newInstance builds a store directly from resolved
 * dependencies.
 */
package com.e1c.g5rt.ans.core.storage.treesql.migration;

import com.e1c.g5rt.ans.core.storage.api.SelectorFactory;
import com.e1c.g5rt.ans.core.storage.api.Storage;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DashboardRecordStoreFactory implements Factory<DashboardRecordStore> {
  private final Provider<Storage> storageProvider;

  private final Provider<SelectorFactory> queryFactoryProvider;

  public DashboardRecordStoreFactory(Provider<Storage> storageProvider,
      Provider<SelectorFactory> queryFactoryProvider) {
    this.storageProvider = storageProvider;
    this.queryFactoryProvider = queryFactoryProvider;
  }

  @Override
  public DashboardRecordStore get() {
    return newInstance(storageProvider.get(), queryFactoryProvider.get());
  }

  public static DashboardRecordStoreFactory create(Provider<Storage> storageProvider,
      Provider<SelectorFactory> queryFactoryProvider) {
    return new DashboardRecordStoreFactory(storageProvider, queryFactoryProvider);
  }

  public static DashboardRecordStore newInstance(Storage storage, SelectorFactory queryFactory) {
    return new DashboardRecordStore(storage, queryFactory);
  }
}
