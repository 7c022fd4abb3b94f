/*
 * Supplies the QueryPlanner from a G5AdaptersModule to the injector. get and getAdapters both
 * delegate to the static provideAdapters, which calls the module and rejects a null result.
 */
package com.e1c.g5rt.ans.core.database.internal.adapters.g5;

import com.e1c.g5rt.ans.core.database.queries.QueryPlanner;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProvideAdaptersFactory implements Factory<QueryPlanner> {
  private final G5AdaptersModule module;

  public ProvideAdaptersFactory(G5AdaptersModule module) {
    this.module = module;
  }

  @Override
  public QueryPlanner get() {
    return getAdapters();
  }

  public QueryPlanner getAdapters() {
    return provideAdapters(module);
  }

  public static ProvideAdaptersFactory create(G5AdaptersModule module) {
    return new ProvideAdaptersFactory(module);
  }

  public static QueryPlanner provideAdapters(G5AdaptersModule instance) {
    // The module returns its class-level planner, so every call yields the same instance.
    return Preconditions.checkNotNull(instance.provideAdapters(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
