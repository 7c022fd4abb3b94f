/*
 * Contract for auth state over schemas: whether auth is on and allows a schema, the current
 * session and its source, and a set of per-schema AuthModel entries that can be added, looked up,
 * removed one by one or cleared.
 */
package com.e1c.g5rt.ans.core.auth.api;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.ans.core.database.api.SchemaId;

import java.util.List;

public interface AuthManager
{

	boolean isEnabled();

	boolean isAllowedForSchema(SchemaId schemaId);

	boolean isAdminMode();

	boolean isRequestAllowed();

	boolean isV8Session();

	SessionInfo getSessionInfo();

	enum AuthSource
	{
		ANON,
		V8,
		HTTP_API,
		G5_QUERIES,
	}

	AuthSource getAuthSource();

	void setAuthSource(AuthSource source);

	void enableG5Queries(boolean connectionManagerMode);

	boolean isConnectionManagerMode();

	void clear();

	void removeSchema(SchemaId schemaId);

	void addModel(AuthModel model);

	/**
	 * Returns null when no model is kept for the schema.
	 */
	@Nullable
	AuthModel findModel(SchemaId schemaId);

	List<AuthModel> getModels();

	class SessionInfo
	{
		public final SchemaId schemaId;
		public final boolean isAdmin;
		public final boolean noWebClient;
		public final String userId;
		public final String v8SessionId;
		public final String userName;

		public SessionInfo(@Nullable SchemaId schemaId, boolean isAdmin, boolean noWebClient, String
			userId, String v8SessionId, String userName)
		{
			this.schemaId = schemaId;
			this.isAdmin = isAdmin;
			this.noWebClient = noWebClient;
			this.userId = userId;
			this.v8SessionId = v8SessionId;
			this.userName = userName;
		}

		/**
		 * Placeholder session with no schema, no admin rights and empty identifiers instead of
		 * nulls.
		 */
		public static SessionInfo empty()
		{
			return new SessionInfo(null, false, false, "", "", "");
		}
	}
}
