// Stand-in for the host's registry of scheduled jobs (only passed around by the plug-in).
package com.e1c.g5rt.appengine.core.scheduledjob.espi;

public interface ScheduledJobs {
}
