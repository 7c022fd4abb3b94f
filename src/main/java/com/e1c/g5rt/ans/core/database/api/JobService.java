/*
 * Contract for a background job. startJob launches it for an application through the platform job
 * service, while flush and getResponse give access to its result as a JsonSource. RequestContext
 * is an immutable bundle of the inputs for one request. It holds the optional features in an
 * EnumSet and reads each one back through its own has-method.
 */
package com.e1c.g5rt.ans.core.database.api;

import com.e1c.annotations.Nullable;
import com.e1c.g5.rt.http.HttpAbsoluteUri;
import com.e1c.g5rt.ans.core.auth.api.RequestCustomizer;
import com.e1c.g5rt.ans.core.runtime.api.BackgroundJobProvider;
import com.e1c.g5rt.appengine.core.backgroundjob.espi.IBackgroundJobService;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import java.util.EnumSet;

public interface JobService extends BackgroundJobProvider {

  void startJob(G5ApplicationId appId, IBackgroundJobService jobService, RequestContext context);

  void flush();

  JsonSource getResponse();

  /**
   * Optional request features; each constant is read back through a matching has-method on
   * RequestContext.
   */
  enum RequestFlag {
    META,
    DEPTH,
    RECORD_COUNT
  }

  final class RequestContext {

    private final ResponseFactory factory;
    private final SchemaId schemaId;
    /**
     * May be null; isBaseUriMissing reports that case, so callers can check it before using
     * getBaseUri.
     */
    private final @Nullable HttpAbsoluteUri baseUri;
    private final RequestCustomizer authSession;
    private final boolean isAdmin;
    private final boolean supportsMetadataV2;
    /**
     * The set is stored as given, not copied, so later changes to the caller's EnumSet show up in
     * hasMetaFlag, hasDepthFlag and hasRecordCountFlag.
     */
    private final EnumSet<RequestFlag> flags;

    public RequestContext(ResponseFactory factory, SchemaId schemaId,
                          @Nullable HttpAbsoluteUri baseUri,
                          RequestCustomizer authSession,
                          boolean isAdmin,
                          boolean supportsMetadataV2,
                          EnumSet<RequestFlag> flags) {
      this.factory = factory;
      this.schemaId = schemaId;
      this.baseUri = baseUri;
      this.authSession = authSession;
      this.flags = flags;
      this.supportsMetadataV2 = supportsMetadataV2;
      this.isAdmin = isAdmin;
    }

    public boolean isBaseUriMissing() {
      return baseUri == null;
    }

    public ResponseFactory getFactory() {
      return factory;
    }

    public SchemaId getSchemaId() {
      return schemaId;
    }

    public @Nullable HttpAbsoluteUri getBaseUri() {
      return baseUri;
    }

    public RequestCustomizer getAuthSession() {
      return authSession;
    }

    public boolean isAdmin() {
      return isAdmin;
    }

    public boolean hasMetaFlag() {
      return flags.contains(RequestFlag.META);
    }

    public boolean hasDepthFlag() {
      return flags.contains(RequestFlag.DEPTH);
    }

    public boolean hasRecordCountFlag() {
      return flags.contains(RequestFlag.RECORD_COUNT);
    }

    public boolean supportsMetadataV2() {
      return supportsMetadataV2;
    }
  }
}
