/*
 * Factory for the BackgroundJobHandler held by a DatabaseModule. Both get and the static
 * provideHttpDatabase call the module's provideHttpDatabase, so repeated calls on one module
 * return its single KillQueryBackgroundJobProvider. A null result fails with a
 * NullPointerException.
 */
package com.e1c.g5rt.ans.core.database.component;

import com.e1c.g5rt.ans.core.database.api.BackgroundJobHandler;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class HttpDatabaseFactory implements Factory<BackgroundJobHandler> {
  private final DatabaseModule module;

  public HttpDatabaseFactory(DatabaseModule module) {
    this.module = module;
  }

  @Override
  public BackgroundJobHandler get() {
    return provideHttpDatabase(module);
  }

  public static HttpDatabaseFactory create(DatabaseModule module) {
    return new HttpDatabaseFactory(module);
  }

  public static BackgroundJobHandler provideHttpDatabase(DatabaseModule instance) {
    return Preconditions.checkNotNull(instance.provideHttpDatabase(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
