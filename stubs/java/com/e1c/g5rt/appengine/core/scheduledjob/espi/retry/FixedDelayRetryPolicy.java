// Stand-in for the host's retry policy: up to maxRetries retries, each after a fixed delay in ms.
package com.e1c.g5rt.appengine.core.scheduledjob.espi.retry;

import com.e1c.g5rt.appengine.core.scheduledjob.espi.repeats.IntervalRepeatPolicy;

import org.threeten.bp.Duration;

public class FixedDelayRetryPolicy extends IntervalRepeatPolicy implements RetryPolicy {
    public FixedDelayRetryPolicy(int maxRetries, long delayMillis) {
        super(maxRetries, Duration.ofMillis(delayMillis));
    }
}
