// Stand-in for the host's repeat policy: up to maxRetries repeats, each after the given interval.
package com.e1c.g5rt.appengine.core.scheduledjob.espi.repeats;

import org.threeten.bp.Duration;

public class IntervalRepeatPolicy implements RepeatPolicy {
    private final int maxRetries;
    private final Duration interval;

    public IntervalRepeatPolicy(int maxRetries, Duration interval) {
        this.maxRetries = maxRetries;
        this.interval = interval;
    }

    @Override
    public int getMaxRetries() {
        return maxRetries;
    }

    @Override
    public Duration getRetryDelay() {
        return interval;
    }
}
