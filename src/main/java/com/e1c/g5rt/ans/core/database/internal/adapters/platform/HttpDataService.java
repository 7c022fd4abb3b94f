/*
 * Sends HTTP requests to an application endpoint and turns the response into a TaggedValue holding
 * status, reason and body, then reads those bodies as JSON with Jackson. Each public send method
 * builds a fresh RequestBuilder and may set the method, id or timeout on it. Its execute composes
 * the URL, creates the request through the injected client, lets the customizer adjust it and
 * attaches the body. It then runs the request and passes the response through checkResponse before
 * reading it. The 10-second connection timeout is a static field shared by every instance.
 */
package com.e1c.g5rt.ans.core.database.internal.adapters.platform;

import com.e1c.g5.rt.http.HttpAbsoluteUri;
import com.e1c.g5.rt.http.errors.UnauthorizedException;
import com.e1c.g5rt.ans.core.auth.api.PaymentRequiredException;
import com.e1c.g5rt.ans.core.auth.api.RequestCustomizer;
import com.e1c.g5rt.ans.core.database.api.ResponseFactory;
import com.e1c.g5rt.ans.core.utils.TaggedValue;
import com.e1c.g5rt.appliedobjects.httpclient.api.ICloseableHttpResponse;
import com.e1c.g5rt.appliedobjects.httpclient.api.IHttpClient;
import com.e1c.g5rt.appliedobjects.httpclient.api.IHttpRequest;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.InjectableValues;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.threeten.bp.Duration;

/**
 * This class contains handlers for sending requests to the application server.
 */
public class HttpDataService implements ResponseFactory {

	/**
	 * Used only when JSON parsing fails in either deserialize overload.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(HttpDataService.class);

	private final IHttpClient httpClient;
	/**
	 * Static and not final, so every instance and every request uses the same connection timeout.
	 */
	private static Duration connectionTimeout = Duration.ofSeconds(10);

	@Inject
	public HttpDataService(IHttpClient httpClient) {
		this.httpClient = httpClient;
	}


	/**
	 * Keeps the builder defaults: POST, no id query parameter, and a timeout of 0.
	 */
	@Override
	public TaggedValue post(HttpAbsoluteUri baseUri, String subUri, RequestCustomizer customizer, String body){
		return newRequestBuilder()
			.execute(baseUri, subUri,customizer, body);
	}

	/**
	 * The method string is handed to createRequest as given; only the default of POST is replaced.
	 */
	@Override
	public TaggedValue send(HttpAbsoluteUri baseUri, String subUri, String method, RequestCustomizer customizer,
							String body) {
		return newRequestBuilder()
			.setMethod(method)
			.execute(baseUri, subUri, customizer, body);
	}

	/**
	 * A non-empty id and a non-zero timeout each add a query parameter, and the timeout also
	 * becomes the client's request timeout.
	 */
	@Override
	public TaggedValue postWithIdAndTimeout(HttpAbsoluteUri baseUri, String subUri, String id, int timeout,
											RequestCustomizer customizer, String body) {
		return newRequestBuilder()
			.setId(id)
			.setTimeoutSeconds(timeout)
			.execute(baseUri, subUri, customizer, body);
	}

	private RequestBuilder newRequestBuilder() {
		return new RequestBuilder();
	}

	/**
	 * Non-static inner class so execute can reach the outer httpClient; one instance serves a
	 * single request.
	 */
	private class RequestBuilder {
		private String method = "POST";
		private String id = "";
		/**
		 * Zero means no timeout query parameter, but it is still passed to withRequestTimeout as a
		 * zero Duration.
		 */
		private int timeoutSeconds = 0;

		RequestBuilder setMethod(String method) {
			this.method = method;
			return this;
		}

		RequestBuilder setId(String id) {
			this.id = id;
			return this;
		}

		RequestBuilder setTimeoutSeconds(int timeoutSeconds) {
			this.timeoutSeconds = timeoutSeconds;
			return this;
		}

		TaggedValue execute(HttpAbsoluteUri baseUri, String subUri, RequestCustomizer customizer, String body) {
			StringBuilder endpointBuilder = new StringBuilder();
			String endpoint = baseUri.toString();
			// Ensures a trailing slash so the segments appended below join cleanly.
			if (!endpoint.endsWith("/")) {
				endpoint += "/";
			}
			String loweredEndpoint = endpoint.toLowerCase();
			if (!loweredEndpoint.endsWith("/ans/data/") && !loweredEndpoint.endsWith("/hs/dd/")) {
				endpoint += "ans/data/";
			}
			endpointBuilder.append(endpoint).append(subUri);
			// The separator turns into '&' after the first parameter; for example, id "42" and
			// timeout 30 give "…/sub?id=42&timeout=30".
			char param = '?';
			if (!id.isEmpty()) { // optional id
				endpointBuilder.append(param).append("id=").append(id);
				param = '&';
			}
			if (timeoutSeconds != 0) { // optional ability to set custom timeout
				endpointBuilder.append(param).append("timeout=").append(timeoutSeconds);
				param = '&';
			}
			endpoint = endpointBuilder.toString();
			IHttpRequest req = httpClient
				.withRequestTimeout(Duration.ofSeconds(timeoutSeconds))
				.withConnectionTimeout(connectionTimeout)
				.createRequest(method, endpoint);
			// The customizer runs on the fresh request before the body is set, and it must not be
			// null because it is dereferenced unconditionally.
			customizer.customize(req);
			req = req.setContent(body);
			// Try-with-resources closes the response after the body has been read, and
			// checkResponse throws on a non-200 status before any TaggedValue is built.
			try (ICloseableHttpResponse response = req.execute()) {
				checkResponse(response);

				return new TaggedValue(response.getStatusCode(), response.getReason(), response.readBodyAsString());
			} catch (Exception e) {
				throw e;
			}
		}
	}

	/**
	 * Builds a new ObjectMapper on each call that accepts a lone JSON value where an array is
	 * expected and ignores unknown properties; the injectable values supply fields not present in
	 * the JSON. An IOException is logged and rethrown wrapped in a RuntimeException.
	 */
	@Override
	public <T> T deserialize(TaggedValue value, Class<T> type, InjectableValues values) {
		try {
			return new ObjectMapper().enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
				.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
				.reader(values)
				.forType(type)
				.readValue(value.getBody());
		} catch (IOException e) {
			LOG.error("Error while parsing json", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Same mapper settings as the overload above, without injectable values.
	 */
	@Override
	public <T> T deserialize(TaggedValue value, Class<T> type) {
		try {
			return new ObjectMapper().enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
				.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
				.readValue(value.getBody(), type);
		} catch (IOException e) {
			LOG.error("Error while parsing json", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * A 401 becomes an UnauthorizedException carrying the body and every WWW-Authenticate header,
	 * and a 402 becomes a PaymentRequiredException. Any other non-200 status, including other 2xx
	 * codes, becomes a RuntimeException such as "Not found (404)".
	 */
	public void checkResponse(ICloseableHttpResponse response) {
		if (response.getStatusCode() == 401)
			throw new UnauthorizedException(response.readBodyAsString(),
				response.getAllHeaders("WWW-Authenticate"));
		else if (response.getStatusCode() == 402)
			throw new PaymentRequiredException(response.readBodyAsString());
		else if (response.getStatusCode() != 200) {
			String message = String.format("%s (%s)",
				response.readBodyAsString(),
				response.getStatusCode()
			);
			throw new RuntimeException(message);
		}
	}
}
