/*
 * Dagger factory that builds a GarbageCollectionScheduler from providers of the job scheduler,
 * version holder and database info. get delegates to createInstance, which reads each provider on
 * every call and so returns a new scheduler each time. create only wraps the three providers in a
 * factory. newInstance builds a scheduler directly from ready values, without going through
 * providers.
 */
package com.e1c.g5rt.ans.core.storage.treesql.gc;

import com.e1c.g5rt.ans.core.database.api.DatabaseInfo;
import com.e1c.g5rt.ans.core.storage.api.VersionHolder;
import com.e1c.g5rt.appengine.ans.runtime.api.JobScheduler;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class GarbageCollectionSchedulerFactory implements Factory<GarbageCollectionScheduler> {
  private final Provider<JobScheduler> schedulerProvider;

  private final Provider<VersionHolder> storageProvider;

  private final Provider<DatabaseInfo> databaseProvider;

  public GarbageCollectionSchedulerFactory(
      Provider<JobScheduler> schedulerProvider,
      Provider<VersionHolder> storageProvider,
      Provider<DatabaseInfo> databaseProvider) {
    this.schedulerProvider = schedulerProvider;
    this.storageProvider = storageProvider;
    this.databaseProvider = databaseProvider;
  }

  /**
   * Provider values are passed in the constructor's parameter order: scheduler, storage, database.
   */
  public GarbageCollectionScheduler createInstance() {
    return new GarbageCollectionScheduler(
        schedulerProvider.get(), storageProvider.get(), databaseProvider.get());
  }

  public static GarbageCollectionSchedulerFactory create(
      Provider<JobScheduler> schedulerProvider,
      Provider<VersionHolder> storageProvider,
      Provider<DatabaseInfo> databaseProvider) {
    return new GarbageCollectionSchedulerFactory(
        schedulerProvider, storageProvider, databaseProvider);
  }

  public static GarbageCollectionScheduler newInstance(
      JobScheduler scheduler, VersionHolder storage, DatabaseInfo database) {
    return new GarbageCollectionScheduler(scheduler, storage, database);
  }

  @Override
  public GarbageCollectionScheduler get() {
    return createInstance();
  }
}
