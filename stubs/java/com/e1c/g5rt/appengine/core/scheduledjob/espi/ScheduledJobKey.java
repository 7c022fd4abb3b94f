// Stand-in for the host's other name of a scheduled job key.
package com.e1c.g5rt.appengine.core.scheduledjob.espi;

public class ScheduledJobKey extends JobKey {
    public ScheduledJobKey(String id) {
        super(id);
    }
}
