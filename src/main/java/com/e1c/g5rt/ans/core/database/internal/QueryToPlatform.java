/*
 * Carries one query request to the platform and is turned into JSON by Jackson through its
 * JsonGetter methods. The query text and the argument map are each sent base64-encoded. The copies
 * settings are sent in the form toSendToPlatform gives, and the row limit falls back to 100000000
 * when none is given. Only the query can change after construction, through setQuery.
 */
package com.e1c.g5rt.ans.core.database.internal;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;
import com.e1c.g5rt.ans.core.settings.api.DatabaseCopiesSettings;
import com.e1c.g5rt.ans.core.utils.DataUtils;
import com.e1c.g5rt.ans.core.utils.JsonUtils;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

import org.json.JSONObject;

/**
 * Запрос выполнения к платформе.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@DisableProguard
public final class QueryToPlatform {

	private static final String QUERY = "query";
	private static final String ARGS = "args";
	private static final String COPIES_ARGS = "copiesArgs";

	private static final String USE_COPY_DATABASE = "useCopyDatabase";
	private static final String ECHO_REQUEST = "echoRequest";
	private static final String LIMIT_ROWS_IN_RESPONSE = "limitRowsInResponse";
	private static final String REQUEST_VERSION = "requestVersion";

	private String query;
	private final Map<String, String> args;
	private final DatabaseCopiesSettings databaseCopiesSettings;
	private final boolean echoRequest;
	private final int limitRowsInResponse;
	private final int requestVersion = 2;
	private final int maxLimitRowsInResponse = 100000000;

	public QueryToPlatform(String query, Map<String, String> args, DatabaseCopiesSettings databaseCopiesSettings, @Nullable Integer limitRowsInResponse,
						   boolean echoRequest) {
		this.query = query;
		this.args = args;
		this.databaseCopiesSettings = databaseCopiesSettings;
		this.echoRequest = echoRequest;
		// A null limit becomes maxLimitRowsInResponse, so the JSON always carries a number.
		this.limitRowsInResponse = limitRowsInResponse != null ? limitRowsInResponse : maxLimitRowsInResponse;
	}

	public QueryToPlatform(String query, Map<String, String> args, DatabaseCopiesSettings databaseCopiesSettings, @Nullable Integer limitRowsInResponse) {
		this.query = query;
		this.args = args;
		this.databaseCopiesSettings = databaseCopiesSettings;
		this.echoRequest = false;
		this.limitRowsInResponse = limitRowsInResponse != null ? limitRowsInResponse : maxLimitRowsInResponse;
	}

	/**
	 * Copies references only, so the copy shares the same args map and settings object as the
	 * source.
	 */
	public QueryToPlatform(QueryToPlatform queryToPlatform) {
		this.query = queryToPlatform.query;
		this.args = queryToPlatform.args;
		this.databaseCopiesSettings = queryToPlatform.databaseCopiesSettings;
		this.echoRequest = queryToPlatform.echoRequest;
		this.limitRowsInResponse = queryToPlatform.limitRowsInResponse;
	}

	@JsonGetter("query")
	public String query() {
		// With NON_NULL inclusion, a null query returns null here and the query key is left out of
		// the JSON.
		return query != null ? DataUtils.base64Encode(query) : null;
	}

	@JsonGetter(ARGS)
	public String args() {
		// This writes into the map given to the constructor, so that map must be mutable and keeps
		// the useCopyDatabase key afterwards. The map is then written as a JSON object and
		// base64-encoded.
		args.put(USE_COPY_DATABASE, "");
		return DataUtils.base64Encode(new JSONObject(args).toString());
	}

	@JsonGetter(COPIES_ARGS)
	public DatabaseCopiesSettings copiesSettingsForSendToPlatform() {
		// The settings must be non-null, since toSendToPlatform is called on them each time the
		// object is serialized.
		return this.databaseCopiesSettings.toSendToPlatform();
	}

	@JsonGetter(ECHO_REQUEST)
	public boolean echoRequest() {
		return this.echoRequest;
	}

	@JsonGetter(LIMIT_ROWS_IN_RESPONSE)
	public int limitRowsInResponse() {
		return limitRowsInResponse;
	}

	@JsonGetter(REQUEST_VERSION)
	public int requestVersion() {
		return requestVersion;
	}

	public String toJSON() {
		return JsonUtils.toJson(this);
	}

	public void setQuery(String query) {
		this.query = query;
	}

}
