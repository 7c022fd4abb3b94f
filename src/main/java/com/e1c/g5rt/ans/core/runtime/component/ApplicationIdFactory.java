/*
 * Supplies the application id to Dagger by asking RuntimeComponentModule on each get(). A null
 * from the module fails with a NullPointerException carrying the message below instead of being
 * injected.
 */
package com.e1c.g5rt.ans.core.runtime.component;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ApplicationIdFactory implements Factory<G5ApplicationId> {
  private final RuntimeComponentModule module;

  public ApplicationIdFactory(RuntimeComponentModule module) {
    this.module = module;
  }

  @Override
  public G5ApplicationId get() {
    return provideApplicationId(module);
  }

  public static ApplicationIdFactory create(RuntimeComponentModule module) {
    return new ApplicationIdFactory(module);
  }

  // Static, so callers holding a module can get the checked value without building a factory.
  public static G5ApplicationId provideApplicationId(RuntimeComponentModule instance) {
    return Preconditions.checkNotNull(instance.provideApplicationId(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
