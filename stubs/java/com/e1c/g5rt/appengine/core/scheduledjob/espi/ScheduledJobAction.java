// Stand-in for the host's other name of a scheduled job's action.
package com.e1c.g5rt.appengine.core.scheduledjob.espi;

import org.threeten.bp.Duration;

import java.util.List;

public class ScheduledJobAction extends ScheduledJobSpec {
    public ScheduledJobAction(String jobTypeId, List<?> arguments, Duration timeout) {
        super(jobTypeId, arguments, timeout);
    }
}
