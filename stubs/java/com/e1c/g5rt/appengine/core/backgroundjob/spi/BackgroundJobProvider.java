// Stand-in for the host's lookup of a plug-in background job by its type id (null when unknown).
package com.e1c.g5rt.appengine.core.backgroundjob.spi;

public interface BackgroundJobProvider {
    BackgroundJob findService(String jobTypeId);
}
