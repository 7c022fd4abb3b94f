// Stand-in for the host's policy of repeating a failed run of a scheduled job.
package com.e1c.g5rt.appengine.core.scheduledjob.espi.repeats;

import org.threeten.bp.Duration;

public interface RepeatPolicy {
    int getMaxRetries();

    Duration getRetryDelay();
}
