/*
 * Gives Dagger the runtime info held by RuntimeComponentModule, asking the module afresh on each
 * get(); a null fails with a NullPointerException carrying the message below.
 */
package com.e1c.g5rt.ans.core.runtime.component;

import com.e1c.g5rt.appengine.ans.runtime.api.RuntimeInfo;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class RuntimeInfoFactory implements Factory<RuntimeInfo> {
  private final RuntimeComponentModule module;

  public RuntimeInfoFactory(RuntimeComponentModule module) {
    this.module = module;
  }

  @Override
  public RuntimeInfo get() {
    return provideRuntimeInfo(module);
  }

  public static RuntimeInfoFactory create(RuntimeComponentModule module) {
    return new RuntimeInfoFactory(module);
  }

  // The module keeps whatever it was constructed with, so this is the only null check between that
  // argument and injection.
  public static RuntimeInfo provideRuntimeInfo(RuntimeComponentModule instance) {
    return Preconditions.checkNotNull(instance.provideRuntimeInfo(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
