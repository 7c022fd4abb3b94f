/*
 * Mutable, serializable record of one user's sign-in for a schema: credentials, token and session
 * id, who owns the model, user identity and client traits. Credential strings start empty rather
 * than null, while email, osUser and matchingKey may stay null.
 */
package com.e1c.g5rt.ans.core.auth.api;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;
import com.e1c.g5rt.ans.core.database.api.SchemaId;

import java.io.Serializable;
import java.util.Map;

@DisableProguard
@SuppressWarnings("PMD")
public final class AuthModel implements Serializable
{
	public String login = "";
	public String password = "";
	public String jwt = "";
	public String v8SessionId = "";

	public enum ModelOwner {
		/**
		 * Each owner carries a lowercase string form returned by getName.
		 */
		ANALYTICS("analytics"),
		G5("g5"),
		V8("v8"),
		DATA_PROCESSOR("data-processor");

		private final String name;

		ModelOwner(String name) {
			this.name = name;
		}
		public String getName() {
			return name;
		}
	}

	public ModelOwner modelOwner;
	public SchemaId schemaId;
	public String version;
	public String objectOwner;
	public String userId;
	public String userName;
	public boolean isAdmin;

	/**
	 * Версия адаптера
	 */
	public int adapterVersion;

	/**
	 * Является ли логин пользователя WinAuth
	 */
	public boolean isWinAuth = false;

	/**
	 * Флаг отсутствия веб клиента
	 */
	public boolean noWebClient;

	public byte[] userAgentDigest;

	public boolean isG5Queries;

	/**
	 * Является ли поставщиком данных для аналитики.
	 */
	public boolean isUserProvider;

	@Nullable
	public String email;
	@Nullable
	public String osUser;
	@Nullable
	public Map<String, String> matchingKey;

	/**
	 * True when the adapter is at least the needed version, e.g. adapterVersion 3 passes for 2 and
	 * 3 but not for 4.
	 */
	public boolean checkAdapterVersion(int versionNeeded)
	{
		return adapterVersion >= versionNeeded;
	}

}
