/*
 * Owns one metadata-refresh background job at a time and reports its progress as JSON. startJob
 * launches the job under a fixed id through the background job service, which calls back
 * createBackgroundJob to get a FetcherHandler. That handler pushes each status into currentStatus
 * and polls the stopped flag. getResponse combines the stopped flag, the job's own status and the
 * latest pushed status into one answer.
 */
package com.e1c.g5rt.ans.core.database.internal.meta;

import com.e1c.g5rt.ans.core.database.api.JobService;
import com.e1c.g5rt.ans.core.database.api.JsonSource;
import com.e1c.g5rt.ans.core.database.api.QueryExecutor;
import com.e1c.g5rt.ans.core.database.internal.meta.Statuses.MetadataUpdateCancelledStatus;
import com.e1c.g5rt.ans.core.database.internal.meta.Statuses.MetadataUpdateCompletedStatus;
import com.e1c.g5rt.ans.core.database.internal.meta.Statuses.MetadataUpdateErrorStatus;
import com.e1c.g5rt.ans.core.database.internal.meta.Statuses.MetadataUpdateStartedStatus;
import com.e1c.g5rt.ans.core.runtime.api.RuntimeContext;
import com.e1c.g5rt.appengine.core.backgroundjob.espi.BackgroundJobStatus;
import com.e1c.g5rt.appengine.core.backgroundjob.espi.IBackgroundJob;
import com.e1c.g5rt.appengine.core.backgroundjob.espi.IBackgroundJobService;
import com.e1c.g5rt.appengine.core.backgroundjob.spi.BackgroundJob;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.appengine.core.variant.shared.jobs.JobParams;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetaLoadJob implements JobService {

	private final QueryExecutor queryExecutor;
	private boolean stopped;
	private IBackgroundJob job;
	private final JsonSource idleStatus;
	private JsonSource currentStatus;

	private static final Logger logger = LoggerFactory.getLogger(MetaLoadJob.class);
	/**
	 * Job id shared by startJob and createBackgroundJob; only this id yields a FetcherHandler.
	 */
	private static final String jobId = "9537DFDC-66E4-415C-B605-01A7E8767BBA";

	public MetaLoadJob(QueryExecutor queryExecutor) {
		this.idleStatus = new ProgressInfo();
		this.stopped = false;
		this.queryExecutor = queryExecutor;
	}

	@Override
	public void startJob(G5ApplicationId appId, IBackgroundJobService backgroundJobService, RequestContext context) {
		// A job still in CREATED, WAITING or RUNNING turns the call into a no-op, so only one job
		// runs per instance.
		if (this.isJobRunning()) {
			return;
		}
		this.stopped = false;
		this.setStatus(new ProgressInfo(new MetadataUpdateStartedStatus()));
		this.job = backgroundJobService.executeBackgroundJobAsync(appId, MetaLoadJob.jobId,
				JobParams.fromNoneSerializedObjects(new RequestContext[] { context }));
	}

	public boolean isStopped() {
		return this.stopped;
	}

	@Override
	public void flush() {
		// Only sets the flag: the handler stops at its next cancelCheck poll, and getResponse
		// reports cancelled at once.
		this.stopped = true;
	}

	@Override
	public synchronized JsonSource getResponse() {
		if (this.job == null) {
			return this.idleStatus;
		}

		// Stopped takes precedence over the job's own status, so a cancel request shows as
		// cancelled even while the job is still running.
		if (this.stopped) {
			return new ProgressInfo(new MetadataUpdateCancelledStatus());
		}

		switch (this.job.getStatus()) {
		case CANCELLED:
			return new ProgressInfo(new MetadataUpdateCancelledStatus());
		case COMPLETED:
			return new ProgressInfo(new MetadataUpdateCompletedStatus());
		case FAILED:
			return new ProgressInfo(new MetadataUpdateErrorStatus());
		case CREATED:
		case WAITING:
		case RUNNING:
			// While the job is pending or running, the last status pushed by the handler is
			// returned.
			return this.currentStatus;
		default:
			return this.idleStatus;
		}
	}

	@Override
	public BackgroundJob createBackgroundJob(String jobId, RuntimeContext runtimeContext) {
		if (!jobId.equals(MetaLoadJob.jobId)) {
			return null;
		}
		// The callbacks route handler progress, errors and cancel checks back to this instance.
		return new FetcherHandler(this.queryExecutor, runtimeContext.getTreeSqlExecutor(), status -> setStatus(status),
				(status, ex) -> setErrorStatus(status, ex), () -> isStopped());
	}

	private synchronized void setStatus(JsonSource status) {
		this.currentStatus = status;
		logger.info(this.currentStatus.toString());
	}

	private void setErrorStatus(JsonSource status, Object error) {
		logger.error(status.toString(), error);
		this.currentStatus = status;
	}

	private boolean isJobRunning() {
		if (this.job == null) {
			return false;
		}
		return this.job.getStatus() == BackgroundJobStatus.CREATED || this.job.getStatus() == BackgroundJobStatus.WAITING
				|| this.job.getStatus() == BackgroundJobStatus.RUNNING;
	}
}
