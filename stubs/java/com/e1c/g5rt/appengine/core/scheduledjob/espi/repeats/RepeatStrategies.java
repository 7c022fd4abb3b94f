// Stand-in for the host's factory of repeat strategies.
package com.e1c.g5rt.appengine.core.scheduledjob.espi.repeats;

import com.e1c.g5rt.appengine.core.scheduledjob.espi.retry.RetryPolicy;

public final class RepeatStrategies {
    private RepeatStrategies() {
    }

    /** Repeats a failed run as the retry policy says. */
    public static RepeatPolicy withRetries(RetryPolicy retryPolicy) {
        return retryPolicy;
    }
}
