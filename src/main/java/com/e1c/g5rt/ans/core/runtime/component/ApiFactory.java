/*
 * Dagger factory that hands out the AppEngineRuntime taken from a RuntimeComponentModule. Calls go
 * from get to provideApi to the static checkedApi, so every path asks the module afresh and
 * nothing is cached.
 */
package com.e1c.g5rt.ans.core.runtime.component;

import com.e1c.g5rt.appengine.ans.runtime.api.AppEngineRuntime;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApiFactory implements Factory<AppEngineRuntime> {
  private final RuntimeComponentModule module;

  public ApiFactory(RuntimeComponentModule module) {
    this.module = module;
  }

  @Override
  public AppEngineRuntime get() {
    return provideApi();
  }

  public AppEngineRuntime provideApi() {
    return checkedApi(module);
  }

  public static ApiFactory create(RuntimeComponentModule module) {
    return new ApiFactory(module);
  }

  /**
   * Returns the module's result, or throws NullPointerException with the message below if it is
   * null.
   */
  public static AppEngineRuntime checkedApi(RuntimeComponentModule instance) {
    return Preconditions.checkNotNull(
        instance.provideRuntimeService(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
