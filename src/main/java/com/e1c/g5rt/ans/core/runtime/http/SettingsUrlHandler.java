/*
 * Serves GET and PUT for the application URL kept in ConnectionSettingsStorage, and only for admin
 * sessions. handle authenticates the exchange and checks admin mode, then dispatch sends GET to
 * writeUrl and PUT to updateUrl. UrlBody is the JSON shape used in both directions. An
 * UnauthorizedException clears the session and answers 401, other HTTP errors go back to the
 * caller, and any other failure becomes a 500.
 */
package com.e1c.g5rt.ans.core.runtime.http;

import com.e1c.g5.rt.http.ContentType;
import com.e1c.g5.rt.http.HttpAbsoluteUri;
import com.e1c.g5.rt.http.HttpMethod;
import com.e1c.g5.rt.http.ResourcePath;
import com.e1c.g5.rt.http.errors.BadRequestException;
import com.e1c.g5.rt.http.errors.HttpErrorException;
import com.e1c.g5.rt.http.errors.InternalServerErrorException;
import com.e1c.g5.rt.http.errors.MethodNotAllowedException;
import com.e1c.g5.rt.http.errors.UnauthorizedException;
import com.e1c.g5rt.appengine.ans.runtime.spi.AnalyticsService;
import com.e1c.g5rt.appengine.core.http.espi.HttpExchange;
import com.e1c.g5rt.appengine.core.http.espi.IServerHttpResponse;
import com.e1c.g5rt.ans.core.auth.api.AllowedUsersService;
import com.e1c.g5rt.ans.core.auth.api.AuthManager;
import com.e1c.g5rt.ans.core.settings.api.ConnectionSettingsStorage;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Charsets;
import com.google.common.base.Strings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;

import java8.util.Sets;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Обработчик HTTP запросов на получение и изменение базового URI.
 */
public final class SettingsUrlHandler implements AnalyticsService {
	private static final Logger log = LoggerFactory.getLogger(SettingsUrlHandler.class);
	private static final String URL_PARAM = "url";
	/**
	 * matches compares by prefix against this path, so paths that extend beyond url itself also
	 * reach this handler.
	 */
	private static final ResourcePath URL_PATH = ResourcePath.parse(URL_PARAM);
	/**
	 * Listed in the 405 error that dispatch raises for any method other than GET or PUT.
	 */
	private static final Set<HttpMethod> ALLOWED_METHODS = Sets.of(HttpMethod.GET, HttpMethod.PUT);

	/**
	 * Authenticates each exchange, and drops its session when access is refused.
	 */
	private final AllowedUsersService authSessionManager;
	/**
	 * Asked for admin mode only after authentication; a caller that is not an admin gets 401.
	 */
	private final AuthManager authContext;
	private final ConnectionSettingsStorage settings;

	@Inject
	public SettingsUrlHandler(final AllowedUsersService authSessionStorage,
			final AuthManager authContext,
			final ConnectionSettingsStorage settings) {
		this.authSessionManager = authSessionStorage;
		this.authContext = authContext;
		this.settings = settings;
	}

	/**
	 * The request is authenticated before the admin check, so that a 401 can call clearSession on
	 * this exchange's state. Any non-HTTP failure becomes a 500 carrying the exception message as
	 * text.
	 */
	@Override
	public void handle(HttpExchange exchange) {
		try {
			authSessionManager.authenticate(exchange);

			if (!this.authContext.isAdminMode()) {
				String message = String
						.format("No access to the resource: %s", exchange.getPath().toAbsolutePathString());
				// Thrown only to reach the catch below, which clears the session and sets 401
				// without writing a body.
				throw new UnauthorizedException(Collections.singletonList(message));
			} else {
				dispatch(exchange);
			}
		} catch (final UnauthorizedException e) {
			authSessionManager.clearSession(exchange);
			exchange.getResponse().setStatusCode(401);
		} catch (HttpErrorException httpError) {
			// HTTP errors are passed up unchanged for the caller to render; only other exceptions
			// reach the 500 branch below.
			throw httpError;
		} catch (Exception e) {
			log.error("Request Exception path: {}. Exception: {} ", exchange.getPath(), e);
			exchange.getResponse().setStatusCode(500);
			exchange.getResponse().setContentType(new ContentType("text/html", StandardCharsets.UTF_8.name()));
			try {
				// When the message is null, the code falls back to toString, so the body still
				// names the exception class.
				exchange.getResponse().content().write((e.getMessage() != null ? e.getMessage() : e.toString()).getBytes(Charsets.UTF_8));
			} catch (IOException ioException) {
				log.error("Error writing response {}", ioException);
				// If even the error text cannot be written, the failure is raised as a 500 error
				// exception instead.
				throw new InternalServerErrorException(e.getMessage());
			}
		}
	}

	@Override
	public boolean matches(HttpExchange exchange) {
		return exchange.getPath().startsWith(URL_PATH);
	}

	/**
	 * Routing looks only at the method and never at the rest of the path, so GET on url/extra
	 * behaves like GET on url.
	 */
	private void dispatch(HttpExchange exchange) throws IOException {
		if (exchange.getMethod().equals(HttpMethod.GET)) {
			writeUrl(exchange);
		} else if (exchange.getMethod().equals(HttpMethod.PUT)) {
			updateUrl(exchange);
		} else {
			throw new MethodNotAllowedException(ALLOWED_METHODS);
		}
	}

	private void writeUrl(HttpExchange exchange) throws IOException {
		IServerHttpResponse response = exchange.getResponse();
		HttpAbsoluteUri uri = this.settings.getAppUrl();

		response.setContentType(new ContentType("application/json", StandardCharsets.UTF_8.name()));
		response.setStatusCode(200);

		ObjectMapper objectMapper = new ObjectMapper();
		// A URL that is not set (null) is sent as an empty string, giving {"url":""} rather than a
		// JSON null.
		UrlBody url = new UrlBody(uri != null ? uri.toString() : "");
		objectMapper.writeValue(response.content(), url);
	}

	private void updateUrl(HttpExchange exchange) throws IOException {
		ObjectMapper objectMapper = new ObjectMapper();
		// UrlBody ignores unknown fields. Malformed JSON makes Jackson throw an IOException, which
		// is not an HTTP error, so handle answers 500.
		UrlBody url = objectMapper.readValue(exchange.getBody(), UrlBody.class);
		// A missing or empty url, as in {} or {"url":""}, is rejected before the storage is
		// touched.
		if (Strings.isNullOrEmpty(url.getUrl())) {
			throw new BadRequestException();
		}

		// A parse failure here that is not an HttpErrorException ends in the 500 branch of handle;
		// on success the reply is 204 with no body.
		this.settings.setAppUrl(HttpAbsoluteUri.fromUriString(url.getUrl()));
		exchange.getResponse().setStatusCode(204);
	}

	/**
	 * Immutable body used both ways: the creator reads url from a PUT request, and the getter
	 * writes it for a GET response.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	private static final class UrlBody {
		private final String url;

		@JsonCreator
		UrlBody(@JsonProperty("url") String url) {
			this.url = url;
		}

		@JsonGetter("url")
		public String getUrl() {
			return url;
		}

	}

}
