/*
 * Resolves the background job service through RuntimeComponentModule for Dagger, calling the
 * module anew on every get() and caching nothing. A null from the module raises a
 * NullPointerException with the message shown rather than reaching an injection site.
 */
package com.e1c.g5rt.ans.core.runtime.component;

import com.e1c.g5rt.appengine.core.backgroundjob.espi.IBackgroundJobService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class BackgroundJobServiceFactory implements Factory<IBackgroundJobService> {
  private final RuntimeComponentModule module;

  public BackgroundJobServiceFactory(RuntimeComponentModule module) {
    this.module = module;
  }

  @Override
  public IBackgroundJobService get() {
    // Delegates to the static method, so both paths apply the same null check.
    return provideBackgroundJobService(module);
  }

  public static BackgroundJobServiceFactory create(RuntimeComponentModule module) {
    return new BackgroundJobServiceFactory(module);
  }

  public static IBackgroundJobService provideBackgroundJobService(RuntimeComponentModule instance) {
    return Preconditions.checkNotNull(instance.provideBackgroundJobService(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
