// Stand-in for the host's background-job arguments; the objects are kept as given (not serialized)
// and handed to BackgroundJob.execute.
package com.e1c.g5rt.appengine.core.variant.shared.jobs;

public final class JobParams {
    private final Object[] objects;

    private JobParams(Object[] objects) {
        this.objects = objects;
    }

    public static JobParams fromNoneSerializedObjects(Object... objects) {
        return new JobParams(objects);
    }

    public Object[] getObjects() {
        return objects;
    }
}
