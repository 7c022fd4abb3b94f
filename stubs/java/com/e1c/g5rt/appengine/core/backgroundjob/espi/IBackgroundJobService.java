// Stand-in for the host's service that starts a background job of a given type id asynchronously.
package com.e1c.g5rt.appengine.core.backgroundjob.espi;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.appengine.core.variant.shared.jobs.JobParams;

public interface IBackgroundJobService {
    IBackgroundJob executeBackgroundJobAsync(G5ApplicationId applicationId, String jobTypeId, JobParams params);
}
