/*
 * Maps a job type id and runtime context to a background job, or null when the provider has none.
 */
package com.e1c.g5rt.ans.core.runtime.api;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appengine.core.backgroundjob.spi.BackgroundJob;

public interface BackgroundJobProvider {

    @Nullable
    BackgroundJob createBackgroundJob(String jobTypeId, RuntimeContext context);

}
