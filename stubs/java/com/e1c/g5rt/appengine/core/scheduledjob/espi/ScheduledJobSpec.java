// Stand-in for the host's description of what a scheduled job runs: a background-job type id and
// its arguments.
package com.e1c.g5rt.appengine.core.scheduledjob.espi;

import org.threeten.bp.Duration;

import java.util.List;

public class ScheduledJobSpec {
    private final String jobTypeId;
    private final List<?> arguments;

    /** The stand-in host runs a job without a time limit, so the timeout is not kept. */
    public ScheduledJobSpec(String jobTypeId, List<?> arguments, Duration timeout) {
        this.jobTypeId = jobTypeId;
        this.arguments = arguments;
    }

    public String getJobTypeId() {
        return jobTypeId;
    }

    public List<?> getArguments() {
        return arguments;
    }
}
