/*
 * Answers GET requests under version. The bare path returns the database version from DatabaseInfo
 * as JSON, and version/objects returns whatever ObjectMigrator.getVersions yields, serialized by
 * Jackson. handle checks the method before the path, so a POST to an unknown subpath gets 405
 * rather than 404. HTTP errors propagate to the caller, and any other exception becomes a 500
 * whose body is the exception message.
 */
package com.e1c.g5rt.ans.core.runtime.http;

import com.e1c.g5.rt.http.ContentType;
import com.e1c.g5.rt.http.HttpMethod;
import com.e1c.g5.rt.http.ResourcePath;
import com.e1c.g5.rt.http.errors.HttpErrorException;
import com.e1c.g5.rt.http.errors.InternalServerErrorException;
import com.e1c.g5.rt.http.errors.MethodNotAllowedException;
import com.e1c.g5.rt.http.errors.ResourceNotFoundException;
import com.e1c.g5rt.appengine.ans.runtime.spi.AnalyticsService;
import com.e1c.g5rt.appengine.core.http.espi.HttpExchange;
import com.e1c.g5rt.appengine.core.http.espi.IServerHttpResponse;
import com.e1c.g5rt.ans.core.database.api.DatabaseInfo;
import com.e1c.g5rt.ans.core.storage.treesql.migration.ObjectMigrator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Charsets;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import java8.util.Sets;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Обработчик HTTP запросов на получение версии базы данных и версий объектов.
 */
public final class VersionHandler implements AnalyticsService {
	/**
	 * Serves GET on "version" (product version) and "version/objects" (object versions from
	 * the migrator).
	 */
	private static final Logger log = LoggerFactory.getLogger(VersionHandler.class);
	private static final String VERSION_PARAM = "version";
	private static final String OBJECTS_PARAM = "objects";
	private static final ResourcePath VERSION_PATH = ResourcePath.parse(VERSION_PARAM);
	private static final Set<HttpMethod> ALLOWED_METHODS = Sets.of(HttpMethod.GET);

	private final DatabaseInfo database;
	/**
	 * Source of the per-object versions served at version/objects.
	 */
	private ObjectMigrator migrationService;

	@Inject
	public VersionHandler(final DatabaseInfo database, ObjectMigrator migrationService) {
		this.database = database;
		this.migrationService = migrationService;
	}

	@Override
	public void handle(HttpExchange exchange) {
		try {

			if (!exchange.getMethod().equals(HttpMethod.GET)) {
				throw new MethodNotAllowedException(ALLOWED_METHODS);
			}
			ResourcePath path = exchange.getPath();
			// Routing looks only at the path length and the second segment. version/objects serves
			// the object versions, while version/x or version/objects/x end in 404.
			if (path.size() == 1) {
				writeVersion(exchange);
			}
			else if (path.size() == 2 && path.get(1).equals(OBJECTS_PARAM)) {
				writeObjects(exchange);
			}
			else {
				throw new ResourceNotFoundException();
			}

		}
		catch (HttpErrorException httpError) {
			// HTTP errors are rethrown for the caller to render, instead of being turned into the
			// 500 below.
			throw httpError;
		}
		catch (Exception e) {
			log.error("Request Exception path: {}. Exception: {}", exchange.getPath(), e);
			exchange.getResponse().setStatusCode(500);
			exchange.getResponse().setContentType(new ContentType("text/html", StandardCharsets.UTF_8.name()));
			try {
				// When the message is null, the code falls back to toString, so the body still
				// names the exception class.
				exchange.getResponse().content().write((e.getMessage() != null ? e.getMessage() : e.toString()).getBytes(Charsets.UTF_8));
			}
			catch (IOException ioException) {
				log.error("Error writing response", ioException);
				// If the error text itself cannot be written, the original message is raised as a
				// 500 error exception instead.
				throw new InternalServerErrorException(e.getMessage());
			}
		}
	}

	@Override
	public boolean matches(HttpExchange exchange) {
		// A prefix test: any path starting with version reaches handle, which rejects unknown
		// subpaths itself.
		return exchange.getPath().startsWith(VERSION_PATH);
	}

	/**
	 * The body is a one-key map, for example {"version":"<version>"}.
	 */
	private void writeVersion(HttpExchange exchange) throws IOException {
		IServerHttpResponse response = exchange.getResponse();
		Map<String, Object> versionParams = new HashMap<String, Object>();
		versionParams.put(VERSION_PARAM, database.getVersion());
		response.setContentType(new ContentType("application/json", StandardCharsets.UTF_8.name()));
		response.setStatusCode(200);
		ObjectMapper objectMapper = new ObjectMapper();
		objectMapper.writeValue(response.content(), versionParams);
	}

	private void writeObjects(HttpExchange exchange) throws IOException {
		IServerHttpResponse response = exchange.getResponse();

		response.setStatusCode(200);
		response.setContentType(new ContentType("application/json", StandardCharsets.UTF_8.name()));

		ObjectMapper objectMapper = new ObjectMapper();
		// The migrator's result is written as it is, so its Java shape defines the shape of the
		// JSON.
		objectMapper.writeValue(response.content(), migrationService.getVersions());
	}

}
