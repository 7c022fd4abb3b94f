/*
 * Provides Dagger with the job scheduler stored in RuntimeComponentModule; every get() asks the
 * module again, and a null return raises a NullPointerException with the message below.
 */
package com.e1c.g5rt.ans.core.runtime.component;

import com.e1c.g5rt.appengine.ans.runtime.api.JobScheduler;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class JobSchedulerFactory implements Factory<JobScheduler> {
  private final RuntimeComponentModule module;

  public JobSchedulerFactory(RuntimeComponentModule module) {
    this.module = module;
  }

  @Override
  public JobScheduler get() {
    return provideJobScheduler(module);
  }

  public static JobSchedulerFactory create(RuntimeComponentModule module) {
    return new JobSchedulerFactory(module);
  }

  // The module hands back its constructor argument, so the value is non-null only if the module
  // was built with one.
  public static JobScheduler provideJobScheduler(RuntimeComponentModule instance) {
    return Preconditions.checkNotNull(instance.provideJobScheduler(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
