/*
 * Contract for a job that runs in the background for an application. execute receives the
 * application id, the platform's background job service and a JobContext holding the job's inputs.
 * JobContext is a plain holder of public final fields set once in its constructor: a response
 * factory, task uids, a failure reason, per-schema settings, the allowed-users service and an
 * operation id.
 */
package com.e1c.g5rt.ans.core.database.api;

import com.e1c.g5rt.ans.core.auth.api.AllowedUsersService;
import com.e1c.g5rt.ans.core.database.http.ReferenceIndex;
import com.e1c.g5rt.ans.core.runtime.api.BackgroundJobProvider;
import com.e1c.g5rt.ans.core.settings.api.SchemaSettingsDto;
import com.e1c.g5rt.appengine.core.backgroundjob.espi.IBackgroundJobService;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import java.util.List;
import java.util.Map;

public interface BackgroundJobHandler extends BackgroundJobProvider {

  void execute(G5ApplicationId appId, IBackgroundJobService jobService, JobContext context);

  /**
   * The fields are final, but the list and map are stored as given rather than copied, so whoever
   * built the context can still change their contents.
   */
  final class JobContext {

    public final ResponseFactory factory;
    public final List<String> taskUids;
    public final ReferenceIndex.FailureReason reason;
    public final Map<SchemaId, SchemaSettingsDto> schemaSettings;
    public final AllowedUsersService allowedUsers;
    public final String operationId;

    public JobContext(ResponseFactory factory,
                      List<String> taskUids,
                      ReferenceIndex.FailureReason reason,
                      Map<SchemaId, SchemaSettingsDto> schemaSettings,
                      AllowedUsersService allowedUsers,
                      String operationId) {
      this.factory = factory;
      this.taskUids = taskUids;
      this.reason = reason;
      this.schemaSettings = schemaSettings;
      this.allowedUsers = allowedUsers;
      this.operationId = operationId;
    }
  }
}
