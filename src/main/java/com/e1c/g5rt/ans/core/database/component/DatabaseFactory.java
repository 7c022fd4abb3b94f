/*
 * Factory that hands out the QueryExecutor held by a DatabaseModule. Both get and the static
 * provideDatabase go through the module, and a null result fails with a NullPointerException
 * carrying the given message.
 */
package com.e1c.g5rt.ans.core.database.component;

import com.e1c.g5rt.ans.core.database.api.QueryExecutor;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class DatabaseFactory implements Factory<QueryExecutor> {
  private final DatabaseModule module;

  public DatabaseFactory(DatabaseModule module) {
    this.module = module;
  }

  @Override
  public QueryExecutor get() {
    return provideDatabase(module);
  }

  public static DatabaseFactory create(DatabaseModule module) {
    return new DatabaseFactory(module);
  }

  public static QueryExecutor provideDatabase(DatabaseModule instance) {
    return Preconditions.checkNotNull(instance.provideDatabase(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
