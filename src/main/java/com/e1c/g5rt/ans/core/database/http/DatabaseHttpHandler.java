/*
 * Serves the HTTP endpoints under the "schema" path, dispatching on the second path segment to
 * return schema structure and subsystems, run or preview bound queries, mark background tasks as
 * outdated, and start, cancel or report schema updates. Schema-scoped actions first resolve and
 * validate the schemaId query parameter against the connection settings, and most then check
 * authentication before doing any work. Queries run either through the local SQL builder or by
 * posting to the schema's remote URL, and the JSON result is enriched with a timing breakdown
 * before being written, gzipped when the client accepts it. Outdated and timed-out tasks are
 * handed to the background job handler with an operation id that is shared with the related log
 * lines.
 */
package com.e1c.g5rt.ans.core.database.http;

import com.e1c.annotations.Nullable;
import com.e1c.g5.rt.http.ContentType;
import com.e1c.g5.rt.http.HttpAbsoluteUri;
import com.e1c.g5.rt.http.ResourcePath;
import com.e1c.g5.rt.http.errors.BadRequestException;
import com.e1c.g5rt.ans.core.auth.api.AuthManager;
import com.e1c.g5rt.ans.core.auth.api.AllowedUsersService;
import com.e1c.g5rt.ans.core.auth.api.RequestCustomizer;
import com.e1c.g5rt.ans.core.database.api.ResponseFactory;
import com.e1c.g5rt.ans.core.database.api.QueryExecutor;
import com.e1c.g5rt.ans.core.database.api.SchemaId;
import com.e1c.g5rt.ans.core.database.api.JobService;
import com.e1c.g5rt.ans.core.database.api.BackgroundJobHandler;
import com.e1c.g5rt.ans.core.database.internal.QueryToPlatform;
import com.e1c.g5rt.ans.core.database.internal.SchemaResponseDto;
import com.e1c.g5rt.ans.core.database.internal.MetadataBinder;
import com.e1c.g5rt.ans.core.database.queries.SqlBuilder;
import com.e1c.g5rt.ans.core.database.queries.QueryClauses;
import com.e1c.g5rt.ans.core.runtime.api.HttpRequestHandler;
import com.e1c.g5rt.ans.core.settings.api.ConnectionSettingsStorage;
import com.e1c.g5rt.ans.core.settings.api.DatabaseCopiesSettings;
import com.e1c.g5rt.ans.core.settings.api.SchemaSettingsDto;
import com.e1c.g5rt.ans.core.utils.DataUtils;
import com.e1c.g5rt.ans.core.utils.JsonUtils;
import com.e1c.g5rt.appengine.core.backgroundjob.espi.IBackgroundJobService;
import com.e1c.g5rt.appengine.core.http.espi.HttpExchange;
import com.e1c.g5rt.appengine.core.http.espi.IServerHttpResponse;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.appliedobjects.httpclient.api.HttpClientException;
import com.google.common.base.Preconditions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DatabaseHttpHandler implements HttpRequestHandler {

	private static final Logger log = LoggerFactory.getLogger(DatabaseHttpHandler.class);

	/**
	 * Matched as a substring of the Accept-Encoding value, so "gzip, deflate" also enables
	 * compression.
	 */
	private static final String GZIP_ENCODING = "gzip";
	private static final String ACCEPT_ENCODING_HEADER = "Accept-Encoding";
	private static final String QUERY_TIMEOUT_HEADER = "X-Query-Timeout";
	/**
	 * Used when the X-Query-Timeout header is missing or empty, then parsed as an int and passed
	 * to the adapter's timeout-aware post.
	 */
	private static final String DEFAULT_QUERY_TIMEOUT = "240";
	private static final String PREV_TASK_ID_PARAM = "prevTaskId";

	private static final ResourcePath SCHEMA_PATH = ResourcePath.parse("schema");
	private static final String STRUCT_ACTION = "struct";
	private static final String SUBSYSTEMS_ACTION = "subsystems";
	private static final String QUERY_ACTION = "query";
	private static final String TASKS_ACTION = "tasks";
	private static final String REQUEST_ACTION = "request";
	private static final String SCHEMA_UPDATE_START_ACTION = "schema_update_start";
	private static final String SCHEMA_UPDATE_CANCEL_ACTION = "schema_update_cancel";
	private static final String SCHEMA_UPDATE_STATUS_ACTION = "schema_update_status";
	private static final String ID_PARAM = "id";

	/**
	 * Holds the injected QueryExecutor cast to MetadataBinder, because binding, structure and
	 * subsystem lookups are only available on that type.
	 */
	private final MetadataBinder queryService;
	private final JobService schemaManager;
	private final BackgroundJobHandler taskManager;
	private final AllowedUsersService authService;
	private final AuthManager authContext;

	private final G5ApplicationId applicationId;
	private final IBackgroundJobService backgroundJobService;

	private final ConnectionSettingsStorage settingsStore;
	private final ResponseFactory dbAdapter;
	private final SqlBuilder sqlBuilder;

	@Inject
	public DatabaseHttpHandler(G5ApplicationId applicationId, IBackgroundJobService backgroundJobService,
			   ConnectionSettingsStorage settingsStore, QueryExecutor queryExecutor,
			   JobService schemaManager, BackgroundJobHandler taskManager, AllowedUsersService authService,
			   ResponseFactory dbAdapter, SqlBuilder sqlBuilder,
			   AuthManager authContext) {

		this.applicationId = applicationId;
		this.settingsStore = settingsStore;
		// The cast requires the injected QueryExecutor to be a MetadataBinder, otherwise
		// construction fails with ClassCastException.
		this.queryService = (MetadataBinder) queryExecutor;
		this.schemaManager = schemaManager;
		this.taskManager = taskManager;
		this.authService = authService;
		this.backgroundJobService = backgroundJobService;
		this.dbAdapter = dbAdapter;
		this.sqlBuilder = sqlBuilder;
		this.authContext = authContext;
	}

	@Override
	public boolean canProcess(HttpExchange exchange) {
		// A prefix match, so any path starting with "schema" is accepted here, and the segment
		// count is only checked in processRequest.
		return exchange.getPath().startsWith(SCHEMA_PATH);
	}

	@Override
	public void processRequest(HttpExchange exchange) {
		ResourcePath rp = exchange.getPath();
		// Only paths of the form schema/<action> are served, for example "schema/query" gives
		// action "query", while "schema" or "schema/query/x" are rejected.
		if (rp.size() != 2){
			throw new BadRequestException();
		}
		// The customizer for the session's own schema is used only to identify the caller in log
		// lines, not for the per-schema calls below.
		RequestCustomizer customizer = authService.getRequestCustomizer(authContext.getSessionInfo().schemaId);
		String action = rp.segments().get(1);

		log.info("Handle request (action: {}) for '{}'.", action, customizer.toString());
		try {
			// An action that matches no case writes nothing and is still logged as processed.
			switch (action) {
				case STRUCT_ACTION: {
					sendStruct(exchange);
					break;
				}
				case SUBSYSTEMS_ACTION: {
					sendSubsystems(exchange);
					break;
				}
				case QUERY_ACTION: {
					handleQuery(exchange);
					break;
				}
				case TASKS_ACTION: {
					handleTasks(exchange);
					break;
				}
				case REQUEST_ACTION: {
					handleRequest(exchange);
					break;
				}
				case SCHEMA_UPDATE_START_ACTION: {
					startSchemaUpdate(exchange);
					break;
				}
				case SCHEMA_UPDATE_CANCEL_ACTION: {
					// Cancel writes no body and sets no status, so the response is whatever the
					// exchange defaults to.
					schemaManager.flush();
					break;
				}
				case SCHEMA_UPDATE_STATUS_ACTION: {
					sendSchemaUpdateStatus(exchange);
					break;
				}
			}
		} catch (IOException ex) {
			log.warn("Request IOException (action: {}) for '{}'. Exception: {}", action, customizer, ex);
			throw new BadRequestException(ex);
		}

		log.info("Processed request (action: {}) for '{}'.", action, customizer);
	}

	private void startSchemaUpdate(HttpExchange exchange) {
		SchemaId schemaId = resolveSchema(exchange);
		String mode = exchange.getQueryParameters().get("mode");

		EnumSet<JobService.RequestFlag> modes;
		// Each named mode selects one flag, and "full" selects every RequestFlag, so a new flag is
		// included in full updates automatically; other values throw.
		if (mode.equals("recordCount")) {
			modes = EnumSet.of(JobService.RequestFlag.RECORD_COUNT);
		} else if (mode.equals("depth")) {
			modes = EnumSet.of(JobService.RequestFlag.DEPTH);
		} else if (mode.equals("meta")) {
			modes = EnumSet.of(JobService.RequestFlag.META);
		} else if (mode.equals("full")) {
			modes = EnumSet.allOf(JobService.RequestFlag.class);
		} else {
			throw new RuntimeException("Unknown mode " + mode);
		}

		// Authentication is checked after the mode is parsed, so an unknown mode fails before any
		// auth check.
		authService.checkAuthenticated(schemaId);
		RequestCustomizer customizer = authService.getRequestCustomizer(schemaId);
		JobService.RequestContext updateTask = new JobService.RequestContext(dbAdapter, schemaId,
				settingsStore.isLocalMode()
						? null
						: settingsStore.getSchemasMap().get(schemaId).getUrl(),
				customizer,
				authContext.getSessionInfo().isAdmin,
				authContext.findModel(schemaId)
						.checkAdapterVersion(800),
				modes);
		schemaManager.startJob(applicationId, backgroundJobService, updateTask);
	}

	@SneakyThrows
	private void sendSchemaUpdateStatus(HttpExchange exchange) throws IOException {
		String schemaUpdateStatus = schemaManager.getResponse()
				.getJson().toString();
		IServerHttpResponse response = exchange.getResponse();
		response.setContentType(new ContentType("application/json", StandardCharsets.UTF_8.name()));
		response.setStatusCode(HttpURLConnection.HTTP_OK);
		try (Writer writer = new OutputStreamWriter(response.content(), StandardCharsets.UTF_8.name())) {
			writer.write(schemaUpdateStatus);
		}
	}

	@SneakyThrows
	private void sendStruct(HttpExchange exchange) throws IOException {
		SchemaId schemaId = resolveSchema(exchange);
		IServerHttpResponse response = exchange.getResponse();
		response.setContentType(new ContentType("application/json", StandardCharsets.UTF_8.name()));
		response.setStatusCode(HttpURLConnection.HTTP_OK);

		SchemaResponseDto schemaSettings = new SchemaResponseDto();
		schemaSettings.metadata = queryService.getSchemaStruct(schemaId);
		schemaSettings.lastChanged = settingsStore.getSchemaTimestamps().get(schemaId);
		byte[] responseBytes = DataUtils.utf8Bytes(JsonUtils.toJson(schemaSettings));
		// The header is tested for presence before reading it, and Content-Encoding is added
		// before the compressed bytes are written.
		if (exchange.getHeaders().contains(ACCEPT_ENCODING_HEADER)
				&& exchange.getHeaders().get(ACCEPT_ENCODING_HEADER).contains(GZIP_ENCODING)) {
			response.headers().add("Content-Encoding", GZIP_ENCODING);
			responseBytes = DataUtils.gzip(responseBytes);
		}

		response.content().write(responseBytes);
	}

	@SneakyThrows
	private void sendSubsystems(HttpExchange exchange) throws IOException {
		SchemaId schemaId = resolveSchema(exchange);
		IServerHttpResponse response = exchange.getResponse();
		response.setContentType(new ContentType("application/json", StandardCharsets.UTF_8.name()));
		response.setStatusCode(HttpURLConnection.HTTP_OK);
		try (Writer writer = new OutputStreamWriter(response.content(), StandardCharsets.UTF_8.name())) {
			writer.write(queryService.getSubsystemsJson(schemaId));
		}
	}

	@SneakyThrows
	private void handleQuery(HttpExchange exchange) throws IOException {
		// Three phases are timed separately: translation covers body parsing and binding, platform
		// covers query execution, and response covers re-serialization and writing.
		Stopwatch timeElapsedForProcessQuery = new Stopwatch();
		Stopwatch timeElapsedForProcessQueryOnPlatform = new Stopwatch();
		Stopwatch timeElapsedForResponse = new Stopwatch();

		timeElapsedForProcessQuery.start();
		IServerHttpResponse response = exchange.getResponse();

		Map<String, Object> queryParams;
		try (InputStream is = exchange.getBody()) {
			queryParams = JsonUtils.parseJsonObject(is);
		}

		String queryId = null;
		if (queryParams.containsKey(ID_PARAM)) {
			queryId = queryParams.get(ID_PARAM).toString();
		}
		// A body without an "id" key fails here, before the schema is resolved or any query is
		// bound.
		Preconditions.checkState(queryId != null, "Query id must be set");

		int queryTimeout = Integer.parseInt(
				DataUtils.firstNonEmpty(exchange.getHeaders().get(QUERY_TIMEOUT_HEADER), DEFAULT_QUERY_TIMEOUT));

		String prevTaskId = exchange.getQueryParameters().get(PREV_TASK_ID_PARAM);

		SchemaId schemaId = resolveSchema(exchange);
		authService.checkAuthenticated(schemaId);
		MetadataBinder.QueryBinding query = queryService.bindParams(schemaId, queryParams);

		// The id and schema are attached to the binding so sendQuery can log them and build the
		// timeout task key from them.
		query.setQueryId(queryId).setSchemaId(schemaId);

		timeElapsedForProcessQuery.stop();
		timeElapsedForProcessQueryOnPlatform.start();
		// Wall-clock marks bracket the execution so addTimings can subtract the platform-reported
		// time from the round trip.
		long timeQueryToPlatformStart = DataUtils.epochMillis();
		String result;

		// Whichever branch runs, the result must be a JSON object with queryTime and
		// serializationTime, because addTimings reads both.
		if (settingsStore.isLocalMode()) {
			QueryClauses validatedQuery = query.getValidatedQuery();
			result = sqlBuilder.buildQuery(validatedQuery.getColumns(), validatedQuery.getWhere(),
					query.getContext().args, query.getSource());
		} else {
			SchemaSettingsDto connectionSettings = settingsStore.getSchemasMap().get(schemaId);
			result = sendQuery(query, connectionSettings.getDatabaseCopiesSettings(), dbAdapter, connectionSettings.getUrl(), authService.getRequestCustomizer(schemaId), prevTaskId, queryTimeout);
		}

		long timeQueryFromPlatform = DataUtils.epochMillis();
		timeElapsedForProcessQueryOnPlatform.stop();

		timeElapsedForResponse.start();

		response.setStatusCode(HttpURLConnection.HTTP_OK);
		response.setContentType(new ContentType("application/json", StandardCharsets.UTF_8.name()));

		Stopwatch timeElapsedForDeserialization = new Stopwatch();
		timeElapsedForDeserialization.start();
		// The result is parsed into a map so timing fields can be removed and added before it is
		// serialized again.
		Map<String, Object> queryAsMap = JsonUtils.fromString(result, HashMap.class);
		timeElapsedForDeserialization.stop();

		addTimings(queryAsMap, timeElapsedForProcessQuery, timeQueryToPlatformStart, timeQueryFromPlatform, timeElapsedForDeserialization);
		byte[] responseBytes = DataUtils.utf8Bytes(JsonUtils.toJson(queryAsMap));
		if (exchange.getHeaders().contains(ACCEPT_ENCODING_HEADER)
				&& exchange.getHeaders().get(ACCEPT_ENCODING_HEADER).contains(GZIP_ENCODING)) {
			response.headers().add("Content-Encoding", GZIP_ENCODING);
			responseBytes = DataUtils.gzip(responseBytes);
		}

		try (OutputStream os = response.content()) {
			os.write(responseBytes);
		}
		timeElapsedForResponse.stop();
		long elapsedNanoseconds = timeElapsedForProcessQueryOnPlatform.elapsedNanos();
		// The ans-time excludes the platform phase, for example 30 ms translation plus 20 ms
		// response logs ans-time 50 while platform-time is logged separately.
		long ansTaskTime = timeElapsedForResponse.elapsedNanos() + timeElapsedForProcessQuery.elapsedNanos();
		log.info("query: {} platform-time: {} ans-time: {} ",
				queryId,
				TimeUnit.NANOSECONDS.toMillis(elapsedNanoseconds),
				TimeUnit.NANOSECONDS.toMillis(ansTaskTime));
	}

	// Replaces the platform's raw timings with a breakdown of server, transfer and platform times.
	private static void addTimings(Map<String, Object> queryAsMap, Stopwatch timeElapsedForProcessQuery, long timeQueryToPlatformStart, long timeQueryFromPlatform, Stopwatch timeElapsedForDeserialization) {
		// Non-word characters are stripped before parsing, so a value such as "1 250" becomes
		// 1250; letters are kept and would make the parse fail.
		int platformQueryTime = Integer.parseInt(queryAsMap.get("queryTime").toString().replaceAll("\\W", ""), 10);
		int platformSerializationTime = Integer.parseInt(queryAsMap.get("serializationTime").toString().replaceAll("\\W", ""), 10);
		long startProcessQueryTime = queryAsMap.containsKey("startProcessQueryTime") ? (long) queryAsMap.get("startProcessQueryTime"): 0;
		long stopProcessQueryTime = queryAsMap.containsKey("stopProcessQueryTime") ? (long) queryAsMap.get("stopProcessQueryTime"): 0;
		// Platform deserialization is what remains of the platform's own start-to-stop span after
		// query and serialization time, for example stop 1300 minus start 1000 minus 200 minus 50
		// gives 50; it is 0 when no stop mark is present.
		long platformDeserializationTime = stopProcessQueryTime > 0 ? stopProcessQueryTime - startProcessQueryTime - platformQueryTime - platformSerializationTime : 0;
		// Transfer time is the server round trip minus the platform's span: with marks 5000 and
		// 5400 and a span of 300 it is 100; without a stop mark the sum of query and serialization
		// time is subtracted instead, for example 400 minus 250 gives 150.
		long serverToPlatformTime = timeQueryFromPlatform - timeQueryToPlatformStart - (stopProcessQueryTime > 0 ? stopProcessQueryTime - startProcessQueryTime :  platformQueryTime + platformSerializationTime);

		queryAsMap.remove("queryTime");
		queryAsMap.remove("serializationTime");
		queryAsMap.put("serverQueryTranslationTime", TimeUnit.NANOSECONDS.toMillis(timeElapsedForProcessQuery.elapsedNanos()));
		queryAsMap.put("serverDeserializationTime", TimeUnit.NANOSECONDS.toMillis(timeElapsedForDeserialization.elapsedNanos()));
		queryAsMap.put("serverToPlatformSendMark", timeQueryToPlatformStart);
		queryAsMap.put("serverToPlatformReceiveMark", timeQueryFromPlatform);
		queryAsMap.put("serverToPlatformTime", serverToPlatformTime);
		queryAsMap.put("platformDeserializationTime", platformDeserializationTime);
		queryAsMap.put("platformQueryTime", platformQueryTime);
		queryAsMap.put("platformSerializationTime", platformSerializationTime);
	}

	@SneakyThrows
	private void handleTasks(HttpExchange exchange) throws IOException {
		// Every id listed in the body is marked outdated under a fresh operation id, and the reply
		// is an empty JSON object.
		List<String> ids = readTaskIds(exchange);
		markTasksOutdated(ids, ReferenceIndex.FailureReason.OUTDATED, DataUtils.randomUuid());

		IServerHttpResponse response = exchange.getResponse();
		response.setContentType(new ContentType("application/json", StandardCharsets.UTF_8.name()));
		response.content().write("{}".getBytes(StandardCharsets.UTF_8));
		response.setStatusCode(HttpURLConnection.HTTP_OK);
	}

	/**
	 * The job context carries the full schemas map and auth service, and the work is run by the
	 * task handler as a background job.
	 */
	private void markTasksOutdated(List<String> taskUids, ReferenceIndex.FailureReason reason, String operationId) {
		taskManager.execute(applicationId, backgroundJobService, new BackgroundJobHandler.JobContext(dbAdapter, taskUids, reason,
				settingsStore.getSchemasMap(), authService, operationId));
	}

	@SneakyThrows
	private void handleRequest(HttpExchange exchange) throws IOException {
		IServerHttpResponse response = exchange.getResponse();

		Map<String, Object> queryParams;
		try (InputStream is = exchange.getBody()) {
			queryParams = JsonUtils.parseJsonObject(is);
		}

		SchemaId schemaId = resolveSchema(exchange);
		authService.checkAuthenticated(schemaId);
		MetadataBinder.QueryBinding query = queryService.bindParams(schemaId, queryParams);

		response.setStatusCode(HttpURLConnection.HTTP_OK);
		response.setContentType(new ContentType("application/json", StandardCharsets.UTF_8.name()));

		byte[] responseBytes = DataUtils.utf8Bytes(JsonUtils.toJson(
				new RequestDto(
						query.getText(),
						query.getContext().guidsToNames,
						query.getContext().refIdToPresentation,
						query.getContext().timesToNames,
						query.getContext().timeIdToPresentation)));
		if (exchange.getHeaders().contains(ACCEPT_ENCODING_HEADER)
				&& exchange.getHeaders().get(ACCEPT_ENCODING_HEADER).contains(GZIP_ENCODING)) {
			response.headers().add("Content-Encoding", GZIP_ENCODING);
			responseBytes = DataUtils.gzip(responseBytes);
		}
		response.content().write(responseBytes);
	}

	private SchemaId resolveSchema(HttpExchange exchange) {
		// The schemaId query parameter is required and must name a schema present in the
		// connection settings, otherwise an exception is thrown before any work.
		if (!exchange.getQueryParameters().contains(SchemaId.getFieldName()))
			throw new IllegalArgumentException("schemaId must be specified");

		SchemaId schemaId = SchemaId.of(Objects.requireNonNull(exchange.getQueryParameters().get(SchemaId.getFieldName())));
		checkSchemaExists(schemaId, settingsStore.getSchemasMap());
		return schemaId;
	}

	private static void checkSchemaExists(SchemaId schemaId, Map<SchemaId, SchemaSettingsDto> settings) {
		if (!settings.containsKey(schemaId))
			throw new RuntimeException(String.format("Schema with id %s is not found", schemaId));
	}

	@SneakyThrows
	private List<String> readTaskIds(HttpExchange exchange) {
		try (InputStream inputStream = exchange.getBody()) {
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			DataUtils.copy(inputStream, bas);

			// The body is split on commas with no trimming, so "a, b" yields "a" and " b", and an
			// empty body yields a single empty id.
			return Arrays.asList(bas.toString(StandardCharsets.UTF_8.name()).split(","));
		}
	}

	/**
	 * Executes a bound query on the remote platform and returns the raw response body; one
	 * operation id ties together the outdated-marking, both log lines and any timeout marking.
	 */
	public String sendQuery(MetadataBinder.QueryBinding query, DatabaseCopiesSettings databaseCopiesSettings, ResponseFactory dbAdapter,
							HttpAbsoluteUri uri, RequestCustomizer customizer,
							@Nullable String prevTaskId, int queryTimeout) {
		String operationId = DataUtils.randomUuid();
		// A previous task id from the client is marked outdated before the new query is sent.
		if (prevTaskId != null) {
			markTasksOutdated(List.of(prevTaskId), ReferenceIndex.FailureReason.OUTDATED, operationId);
		}
		String sql = query.getText();
		QueryToPlatform queryToPlatform = new QueryToPlatform(sql, query.getContext().args, databaseCopiesSettings, query.getLimit());

		log.info("module=query,method=send,operationId={},queryId={},query={}",
				operationId, query.getQueryId(), sql);
		// The logged copy has its query text removed so parameters are logged apart from the SQL
		// already logged above.
		QueryToPlatform queryToPlatformForLog = new QueryToPlatform(queryToPlatform);
		queryToPlatformForLog.setQuery(null);
		log.info("module=query,method=send,operationId={},queryId={},schemaId={},params={}",
				operationId, query.getQueryId(), query.getSchemaId(), queryToPlatformForLog.toJSON());
		try {
			return dbAdapter.postWithIdAndTimeout(uri, "query", query.getQueryId(), queryTimeout, customizer,
					queryToPlatform.toJSON()).getBody();
		} catch (HttpClientException e) {
			// Only a request timeout marks the task, keyed by schema and query id, as TIMEOUT;
			// every HttpClientException is still rethrown to the caller.
			if (e.getExceptionReason().equals(HttpClientException.Reason.REQUEST_TIMEOUT)) {
				markTasksOutdated(List.of(ReferenceIndex.makeKey(query.getSchemaId(), query.getQueryId())), ReferenceIndex.FailureReason.TIMEOUT, operationId);
			}
			throw e;
		}
	}
}
