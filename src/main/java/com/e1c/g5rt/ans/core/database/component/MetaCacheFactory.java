/*
 * Factory for the module's JobService. get and the static provideMetaCache both return the
 * MetaLoadJob that the DatabaseModule built when it was constructed, so repeated calls on one
 * module give the same object. A null result fails with a NullPointerException.
 */
package com.e1c.g5rt.ans.core.database.component;

import com.e1c.g5rt.ans.core.database.api.JobService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class MetaCacheFactory implements Factory<JobService> {
  private final DatabaseModule module;

  public MetaCacheFactory(DatabaseModule module) {
    this.module = module;
  }

  @Override
  public JobService get() {
    return provideMetaCache(module);
  }

  public static MetaCacheFactory create(DatabaseModule module) {
    return new MetaCacheFactory(module);
  }

  public static JobService provideMetaCache(DatabaseModule instance) {
    return Preconditions.checkNotNull(instance.provideMetaCache(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
