// Stand-in for the host's scheduled job: what to run (background-job type id and arguments), when
// (start instant plus delay, then every interval if one is set), how failures are retried and
// whether the finished job stays registered. The builder takes both naming dialects the plug-in uses.
package com.e1c.g5rt.appengine.core.scheduledjob.espi;

import com.e1c.g5rt.appengine.core.scheduledjob.espi.keeping.KeepingPolicy;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.repeats.RepeatPolicy;

import org.threeten.bp.Duration;
import org.threeten.bp.Instant;

import java.util.List;

public final class ScheduledJob {
    private final JobKey key;
    private final ScheduledJobSpec spec;
    private final Instant startTime;
    private Duration delay = Duration.ZERO;
    private Duration interval;
    private RepeatPolicy repeatPolicy;
    private String name;
    private KeepingPolicy keeping = KeepingPolicy.KEEP_ALL;

    private ScheduledJob(JobKey key, ScheduledJobSpec spec, Instant startTime) {
        this.key = key;
        this.spec = spec;
        this.startTime = startTime;
    }

    public JobKey getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getJobTypeId() {
        return spec.getJobTypeId();
    }

    public List<?> getArguments() {
        return spec.getArguments();
    }

    public Instant getStartTime() {
        return startTime;
    }

    public Duration getDelay() {
        return delay;
    }

    /** Time between runs, or null for a job that runs once. */
    public Duration getInterval() {
        return interval;
    }

    /** Retries of a failed run, or null for none. */
    public RepeatPolicy getRepeatPolicy() {
        return repeatPolicy;
    }

    public KeepingPolicy getKeeping() {
        return keeping;
    }

    public static final class Builder {
        private final ScheduledJob job;

        private Builder(ScheduledJob job) {
            this.job = job;
        }

        public static Builder create(JobKey key, ScheduledJobSpec spec, Instant startTime) {
            return new Builder(new ScheduledJob(key, spec, startTime));
        }

        public Builder withDelay(Duration delay) {
            job.delay = delay;
            return this;
        }

        public Builder withInterval(Duration interval) {
            job.interval = interval;
            return this;
        }

        public Builder withRepeatPolicy(RepeatPolicy policy) {
            job.repeatPolicy = policy;
            return this;
        }

        public Builder withRepeatStrategy(RepeatPolicy policy) {
            return withRepeatPolicy(policy);
        }

        /** The plug-in's jobs return no result to publish, so the strategy is not kept. */
        public Builder withPublicationStrategy(PublicationStrategyDto strategy) {
            return this;
        }

        public Builder withName(String name) {
            job.name = name;
            return this;
        }

        public Builder withKeeping(KeepingPolicy keeping) {
            job.keeping = keeping;
            return this;
        }

        public Builder withKeepingStrategy(KeepingPolicy keeping) {
            return withKeeping(keeping);
        }

        public ScheduledJob build() {
            return job;
        }
    }
}
