// Stand-in for the host's policy of whether a finished scheduled job stays registered.
package com.e1c.g5rt.appengine.core.scheduledjob.espi.keeping;

public interface KeepingPolicy {
    KeepingPolicy KEEP_ALL = () -> true;

    boolean keepsFinishedJob();
}
