// Stand-in for the host's keeping policy that removes a job once it has finished.
package com.e1c.g5rt.appengine.core.scheduledjob.espi.keeping;

public final class ClearingKeepingStrategyDto implements KeepingPolicy {
    public static final ClearingKeepingStrategyDto DEFAULT = new ClearingKeepingStrategyDto();

    private ClearingKeepingStrategyDto() {
    }

    @Override
    public boolean keepsFinishedJob() {
        return false;
    }
}
