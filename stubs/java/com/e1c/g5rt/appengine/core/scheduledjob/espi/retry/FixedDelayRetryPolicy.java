// Stand-in for the host's retry policy: up to maxRetries retries, each after a fixed delay in ms.
package com.e1c.g5rt.appengine.core.scheduledjob.espi.retry;

import org.threeten.bp.Duration;

public class FixedDelayRetryPolicy implements RetryPolicy {
    private final int maxRetries;
    private final Duration delay;

    public FixedDelayRetryPolicy(int maxRetries, long delayMillis) {
        this.maxRetries = maxRetries;
        this.delay = Duration.ofMillis(delayMillis);
    }

    @Override
    public int getMaxRetries() {
        return maxRetries;
    }

    @Override
    public Duration getRetryDelay() {
        return delay;
    }
}
