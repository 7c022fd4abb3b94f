// Stand-in for the host's choice of what happens to a scheduled job's result.
package com.e1c.g5rt.appengine.core.scheduledjob.espi;

public enum PublicationStrategyDto {
    DISCARD
}
