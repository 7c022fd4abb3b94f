// Stand-in for the host's background job: the host runs it with the arguments it was started with.
package com.e1c.g5rt.appengine.core.backgroundjob.spi;

public interface BackgroundJob {
    Object execute(Object[] arguments);
}
