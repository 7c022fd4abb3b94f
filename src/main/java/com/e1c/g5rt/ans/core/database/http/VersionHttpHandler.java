/*
 * Answers GET requests on the version path with a JSON body. The body is built from the versions
 * that the injected ConnectionFactory returns for the exchange. canProcess claims any path
 * starting with version. processRequest then narrows that to the bare path and the GET method
 * before writeVersion serializes and writes the result.
 */
package com.e1c.g5rt.ans.core.database.http;

import com.e1c.g5.rt.http.ContentType;
import com.e1c.g5.rt.http.HttpMethod;
import com.e1c.g5.rt.http.ResourcePath;
import com.e1c.g5.rt.http.errors.BadRequestException;
import com.e1c.g5.rt.http.errors.MethodNotAllowedException;
import com.e1c.g5.rt.http.errors.ResourceNotFoundException;
import com.e1c.g5rt.ans.core.database.api.ConnectionFactory;
import com.e1c.g5rt.ans.core.database.internal.VersionsResponse;
import com.e1c.g5rt.ans.core.runtime.api.HttpRequestHandler;
import com.e1c.g5rt.ans.core.utils.JsonUtils;
import com.e1c.g5rt.appengine.core.http.espi.HttpExchange;
import com.e1c.g5rt.appengine.core.http.espi.IServerHttpResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.inject.Inject;

/**
 *
 * Обработчик запроса версии.
 * путь запроса: version
 *
 * Метод: GET
 *
 */
public class VersionHttpHandler implements HttpRequestHandler {

	private static final ResourcePath VERSION_PATH = ResourcePath.parse("version");

	private final ConnectionFactory queryService;

	@Inject
	public VersionHttpHandler(ConnectionFactory factory) {
		this.queryService = factory;
	}

	/**
	 * Диспетчер доступа к http-методам обработчика версий.
	 */
	@Override
	public void processRequest(HttpExchange exchange) {
		try {
			// Any other method is rejected, with GET listed as the only allowed method.
			if (!exchange.getMethod().equals(HttpMethod.GET)) {
				throw new MethodNotAllowedException(Arrays.asList(HttpMethod.GET));
			}

			// canProcess also accepts longer paths such as version/x, and those end here as not
			// found because only a one-segment path is served.
			if (exchange.getPath().size() != 1) {
				throw new ResourceNotFoundException();
			}

			writeVersion(exchange);
		} catch (IOException e) {
			// An IOException from fetching the versions or writing the body is reported as a bad
			// request.
			throw new BadRequestException();
		}
	}

	@Override
	public boolean canProcess(HttpExchange exchange) {
		return exchange.getPath().startsWith(VERSION_PATH);
	}

	/**
	 * Запись результата в тело ответа.
	 */
	private void writeVersion(HttpExchange exchange) throws IOException {
		// The version data comes from getVersions on the injected factory.
		VersionsResponse response = queryService.getVersions(exchange);
		IServerHttpResponse resp = exchange.getResponse();
		String json = JsonUtils.toJson(response);
		// The charset named in the header matches the UTF-8 bytes written below.
		resp.setContentType(new ContentType("application/json", StandardCharsets.UTF_8.name()));
		resp.content().write(json.getBytes(StandardCharsets.UTF_8));
	}
}
