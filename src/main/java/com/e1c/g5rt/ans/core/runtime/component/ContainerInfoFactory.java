/*
 * Hands Dagger the container info provider held by RuntimeComponentModule; each get() reads the
 * module again, and checkNotNull turns a null into a NullPointerException.
 */
package com.e1c.g5rt.ans.core.runtime.component;

import com.e1c.g5rt.appengine.core.runtime.espi.IContainerInfoProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ContainerInfoFactory implements Factory<IContainerInfoProvider> {
  private final RuntimeComponentModule module;

  public ContainerInfoFactory(RuntimeComponentModule module) {
    this.module = module;
  }

  @Override
  public IContainerInfoProvider get() {
    return provideContainerInfo(module);
  }

  public static ContainerInfoFactory create(RuntimeComponentModule module) {
    return new ContainerInfoFactory(module);
  }

  // Shared by get() and direct callers, so the null check applies on both paths; the module
  // returns its stored field unchanged.
  public static IContainerInfoProvider provideContainerInfo(RuntimeComponentModule instance) {
    return Preconditions.checkNotNull(instance.provideContainerInfo(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
