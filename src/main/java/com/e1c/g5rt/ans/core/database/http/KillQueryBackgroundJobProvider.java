/*
 * Cancels running tasks on database schemas from a background job. execute queues the job under
 * the fixed JOB_ID with the JobContext as its only parameter. createBackgroundJob builds a
 * KillQueryJob only for that id. The job reads the context back from its first argument and sends
 * one DELETE request to each schema's tasks resource, logging the outcome for each schema.
 */
package com.e1c.g5rt.ans.core.database.http;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.ans.core.database.api.BackgroundJobHandler;
import com.e1c.g5rt.ans.core.runtime.api.RuntimeContext;
import com.e1c.g5rt.ans.core.settings.api.SchemaSettingsDto;
import com.e1c.g5rt.ans.core.utils.JsonUtils;
import com.e1c.g5rt.appengine.core.backgroundjob.espi.IBackgroundJobService;
import com.e1c.g5rt.appengine.core.backgroundjob.spi.BackgroundJob;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.appengine.core.variant.shared.jobs.JobParams;
import com.e1c.g5rt.types.base.UndefinedG5Type;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Фоновое задание по отмене запросов с реализацией провайдера.
 */
public class KillQueryBackgroundJobProvider implements BackgroundJobHandler {
	private static final String JOB_ID = "708FB70F-318B-45DC-ABBB-8EE025852BDD";

	@Override
	public void execute(G5ApplicationId applicationId, IBackgroundJobService jobService, BackgroundJobHandler.JobContext jobContext) {
		jobService.executeBackgroundJobAsync(applicationId, JOB_ID, JobParams.fromNoneSerializedObjects(jobContext));
	}

	@Nullable
	@Override
	public BackgroundJob createBackgroundJob(String jobId, RuntimeContext context) {
		// Any other id yields null, so this handler only builds jobs for its own JOB_ID.
		if (!jobId.equals(JOB_ID)) {
			return null;
		}
		return new KillQueryJob();
	}

	/**
	 * Удаление запроса.
	 */
	static class KillQueryJob implements BackgroundJob {
		private final Logger logger = LoggerFactory.getLogger(KillQueryJob.class);

		BackgroundJobHandler.JobContext context;

		@Override
		public Object execute(Object[] arguments) {
			// The context is stored in a field because killQueries reads it from there. The cast
			// expects the context that the provider's execute passed in.
			context = (BackgroundJobHandler.JobContext)arguments[0];
			killQueries();
			return UndefinedG5Type.VALUE_INSTANCE;
		}

		private void killQueries() {
			// Each key is used as a schema id, and a key with no entry in schemaSettings is
			// skipped without a request or a log line. The try sits inside the callback, so a
			// failed send for one schema is logged and the remaining schemas still get their
			// requests.
			new ReferenceIndex(context.taskUids).forEachEntry((key, entry) -> {
				SchemaSettingsDto settingsDto = context.schemaSettings.get(key);
				if (settingsDto == null) {
					return;
				}
				try {
					context.factory.send(
							settingsDto.getUrl(), "tasks", "DELETE", context.allowedUsers.getRequestCustomizer(key), JsonUtils.toJson(entry));
					logger.info("module=query,method=kill,reason={},status=OK,operationId={},schemaId={},queries={}",
							context.reason, context.operationId, key, entry.getValue());
				} catch (Exception e) {
					logger.info("module=query,method=kill,status=FAILED,operationId={},schemaId={},queries={},error={}",
							context.operationId, key, entry, e);
				}
			});
		}
	}

}
