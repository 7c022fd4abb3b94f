/*
 * Factory that exposes the module's kill-query job as a BackgroundJobProvider. get and the static
 * provideScopeService both call provideHttpScopeService, which returns the same object as
 * provideHttpDatabase. A null result fails with a NullPointerException carrying the given message.
 */
package com.e1c.g5rt.ans.core.database.component;

import com.e1c.g5rt.ans.core.runtime.api.BackgroundJobProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class HttpScopeServiceFactory implements Factory<BackgroundJobProvider> {
  private final DatabaseModule module;

  public HttpScopeServiceFactory(DatabaseModule module) {
    this.module = module;
  }

  @Override
  public BackgroundJobProvider get() {
    return provideScopeService(module);
  }

  public static HttpScopeServiceFactory create(DatabaseModule module) {
    return new HttpScopeServiceFactory(module);
  }

  public static BackgroundJobProvider provideScopeService(DatabaseModule instance) {
    return Preconditions.checkNotNull(instance.provideHttpScopeService(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
