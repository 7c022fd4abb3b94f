/*
 * Dagger factory that returns the EntityRuntime held by a RuntimeModule2. Each get reads it
 * through the static checkedEntityManager, so a null value from the module is rejected with
 * NullPointerException when it is injected.
 */
package com.e1c.g5rt.ans.core.runtime.component;

import com.e1c.g5rt.appengine.core.entity.runtime.EntityRuntime;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class EntityManagerFactory implements Factory<EntityRuntime> {
  private final RuntimeModule2 module;

  public EntityManagerFactory(RuntimeModule2 module) {
    this.module = module;
  }

  @Override
  public EntityRuntime get() {
    return provideEntityManager();
  }

  public EntityRuntime provideEntityManager() {
    return checkedEntityManager(module);
  }

  public static EntityManagerFactory create(RuntimeModule2 module) {
    return new EntityManagerFactory(module);
  }

  /**
   * Static, so a module can be checked without a factory instance.
   */
  public static EntityRuntime checkedEntityManager(RuntimeModule2 instance) {
    return Preconditions.checkNotNull(
        instance.provideEntityManager(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
