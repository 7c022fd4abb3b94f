/*
 * Dagger factory that supplies ScheduledJobs from a RuntimeComponentModule. Each get calls the
 * module's provideScheduledJobs through provideScheduledJob and the static checkedScheduledJob.
 * Nothing is cached, and a null result becomes a NullPointerException with the message shown.
 */
package com.e1c.g5rt.ans.core.runtime.component;

import com.e1c.g5rt.appengine.core.scheduledjob.espi.ScheduledJobs;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ScheduledJobFactory implements Factory<ScheduledJobs> {
  private final RuntimeComponentModule module;

  public ScheduledJobFactory(RuntimeComponentModule module) {
    this.module = module;
  }

  @Override
  public ScheduledJobs get() {
    return provideScheduledJob();
  }

  public ScheduledJobs provideScheduledJob() {
    return checkedScheduledJob(module);
  }

  public static ScheduledJobFactory create(RuntimeComponentModule module) {
    return new ScheduledJobFactory(module);
  }

  /**
   * Static, so a module can be checked directly without a factory instance.
   */
  public static ScheduledJobs checkedScheduledJob(RuntimeComponentModule instance) {
    return Preconditions.checkNotNull(
        instance.provideScheduledJobs(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
