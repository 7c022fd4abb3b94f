// Stand-in for the host's handle of a started background job.
package com.e1c.g5rt.appengine.core.backgroundjob.espi;

public interface IBackgroundJob {
    BackgroundJobStatus getStatus();

    /** Asks the host to stop the job. */
    void cancel();
}
