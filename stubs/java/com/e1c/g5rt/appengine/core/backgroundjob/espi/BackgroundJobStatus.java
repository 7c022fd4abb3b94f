// Stand-in for the host's states of a background job.
package com.e1c.g5rt.appengine.core.backgroundjob.espi;

public enum BackgroundJobStatus {
    CREATED,
    WAITING,
    RUNNING,
    COMPLETED,
    FAILED,
    CANCELLED
}
