/*
 * Supplies the app engine runtime from RuntimeModule to Dagger; each get() asks the module again,
 * and a null return raises a NullPointerException with the message below.
 */
package com.e1c.g5rt.ans.core.runtime.component;

import com.e1c.g5rt.appengine.ans.runtime.api.AppEngineRuntime;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class RuntimeServiceFactory implements Factory<AppEngineRuntime> {
  private final RuntimeModule module;

  public RuntimeServiceFactory(RuntimeModule module) {
    this.module = module;
  }

  @Override
  public AppEngineRuntime get() {
    return provideRuntimeService(module);
  }

  public static RuntimeServiceFactory create(RuntimeModule module) {
    return new RuntimeServiceFactory(module);
  }

  // RuntimeComponentModule exposes the same type too, but this factory reads only from
  // RuntimeModule.
  public static AppEngineRuntime provideRuntimeService(RuntimeModule instance) {
    return Preconditions.checkNotNull(instance.provideRuntimeService(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
