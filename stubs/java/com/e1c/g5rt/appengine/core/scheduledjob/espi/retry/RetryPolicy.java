// Stand-in for the host's retry policy of a scheduled job (a repeat policy for failed runs).
package com.e1c.g5rt.appengine.core.scheduledjob.espi.retry;

import com.e1c.g5rt.appengine.core.scheduledjob.espi.repeats.RepeatPolicy;

public interface RetryPolicy extends RepeatPolicy {
}
