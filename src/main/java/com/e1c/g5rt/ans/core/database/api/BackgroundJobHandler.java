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

  final class JobContext {

    public final ResponseFactory factory;
    public final List<String> fieldNames;
    public final ReferenceIndex.FailureReason format;
    public final Map<SchemaId, SchemaSettingsDto> schemaSettings;
    public final AllowedUsersService credentials;
    public final String tag;

    public JobContext(ResponseFactory factory,
                      List<String> fieldNames,
                      ReferenceIndex.FailureReason format,
                      Map<SchemaId, SchemaSettingsDto> schemaSettings,
                      AllowedUsersService credentials,
                      String tag) {
      this.factory = factory;
      this.fieldNames = fieldNames;
      this.format = format;
      this.schemaSettings = schemaSettings;
      this.credentials = credentials;
      this.tag = tag;
    }
  }
}
