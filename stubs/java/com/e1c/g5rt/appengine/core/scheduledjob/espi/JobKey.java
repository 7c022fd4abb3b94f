// Stand-in for the host's key of a scheduled job; keys are equal when their ids are.
package com.e1c.g5rt.appengine.core.scheduledjob.espi;

public class JobKey {
    private final String id;

    public JobKey(String id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JobKey && id.equals(((JobKey) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
