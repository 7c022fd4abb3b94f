// Stand-in for the host's scheduler of persistent jobs.
package com.e1c.g5rt.appengine.ans.runtime.api;

import com.e1c.g5rt.appengine.core.scheduledjob.espi.JobKey;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.ScheduledJob;

public interface JobScheduler {
    /** The job scheduled under this key, or null when there is none (any more). */
    ScheduledJob findJob(JobKey key);

    void schedule(ScheduledJob job);
}
