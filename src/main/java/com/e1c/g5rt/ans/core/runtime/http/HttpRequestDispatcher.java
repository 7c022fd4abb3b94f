/*
 * Central entry for API requests. It accepts every exchange, authenticates it, loads database
 * schemas from the injected data-layer parts, flushes the request-scoped storage cache, and then
 * hands the exchange to the first registered HttpRequestHandler whose canProcess accepts it. A
 * handler runs only when the auth context is enabled or the handler reports itself blocking;
 * otherwise the request is refused as unauthorized. Exceptions become responses in one place: 401
 * and 402 clear the session, an invalid token clears it and propagates, and JSON, HTTP and other
 * errors go through sendError as plain-text bodies.
 */
package com.e1c.g5rt.ans.core.runtime.http;

import com.e1c.g5.rt.http.ContentType;
import com.e1c.g5.rt.http.errors.HttpErrorException;
import com.e1c.g5.rt.http.errors.InternalServerErrorException;
import com.e1c.g5.rt.http.errors.ResourceNotFoundException;
import com.e1c.g5.rt.http.errors.UnauthorizedException;
import com.e1c.g5rt.ans.core.auth.api.AllowedUsersService;
import com.e1c.g5rt.ans.core.auth.api.AuthManager;
import com.e1c.g5rt.ans.core.auth.api.PaymentRequiredException;
import com.e1c.g5rt.ans.core.auth.api.TokenInvalidException;
import com.e1c.g5rt.ans.core.database.api.QueryExecutor;
import com.e1c.g5rt.ans.core.database.queries.QueryPlanner;
import com.e1c.g5rt.ans.core.runtime.api.HttpRequestHandler;
import com.e1c.g5rt.ans.core.settings.api.ConnectionSettingsStorage;
import com.e1c.g5rt.ans.core.storage.api.RequestScopedStorage;
import com.e1c.g5rt.ans.core.storage.api.SelectorFactory;
import com.e1c.g5rt.ans.core.storage.api.Storage;
import com.e1c.g5rt.appengine.ans.runtime.spi.AnalyticsService;
import com.e1c.g5rt.appengine.core.datalayer.runtime.DataContext;
import com.e1c.g5rt.appengine.core.datalayer.runtime.DataLayerListener;
import com.e1c.g5rt.appengine.core.entity.runtime.EntityRuntime;
import com.e1c.g5rt.appengine.core.http.espi.HttpExchange;
import com.e1c.g5rt.appengine.core.http.espi.IServerHttpResponse;
import com.google.common.base.Charsets;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HttpRequestDispatcher implements AnalyticsService {

	private static final Logger log = LoggerFactory.getLogger(HttpRequestDispatcher.class);

	private final AllowedUsersService authService;

	private final AuthManager authContext;

	/**
	 * Scanned in iteration order by findHandler; when several handlers can process an exchange,
	 * the set's order decides which one runs.
	 */
	private final Set<HttpRequestHandler> handlers;
	
	private final QueryExecutor databaseService;
	
	private final ConnectionSettingsStorage settingsService;
	
	private final QueryPlanner queryService;
	
	private final DataContext dataLayer;
	
	private final EntityRuntime entityRuntime;
	
	private final Set<DataLayerListener> dataLayerListeners;
	
	private final Storage baseStorage;
	
	private final SelectorFactory storageProvider;
	
	private final RequestScopedStorage storageCache;

	/**
	 * Collaborators are stored as given. Seven of the twelve are only passed on to loadSchemas on
	 * each request, and the BaseStorage qualifier picks which storage binding arrives as
	 * baseStorage.
	 */
	@Inject
	public HttpRequestDispatcher(
			AllowedUsersService authService,
			AuthManager authContext,
			QueryExecutor databaseService,
			ConnectionSettingsStorage settingsService,
			QueryPlanner queryService,
			DataContext dataLayer,
			EntityRuntime entityRuntime,
			Set<DataLayerListener> dataLayerListeners,
			@Named("BaseStorage")Storage baseStorage,
			SelectorFactory storageProvider,
			Set<HttpRequestHandler> handlers,
			RequestScopedStorage storageCache
	) {
		this.authService = authService;
		this.databaseService = databaseService;
		this.settingsService = settingsService;
		this.queryService = queryService;
		this.dataLayer = dataLayer;
		this.entityRuntime = entityRuntime;
		this.dataLayerListeners = dataLayerListeners;
		this.baseStorage = baseStorage;
		this.storageProvider = storageProvider;
		this.handlers = handlers;
		this.storageCache = storageCache;
		this.authContext = authContext;
	}

	/**
	 * Order matters: the request is authenticated and the database and storage cache prepared
	 * before any handler runs, so handlers see per-request state.
	 */
	public void handle(HttpExchange exchange) {
		try {

			authService.authenticate(exchange);
			
			// Schemas are loaded on every request, after authentication and before handler lookup.
			databaseService.loadSchemas(settingsService,
					queryService,
					dataLayer,
					entityRuntime,
					dataLayerListeners,
					baseStorage,
					storageProvider);
			

			storageCache.flush();
						
			HttpRequestHandler handler = findHandler(exchange);
			// No matching handler means ResourceNotFoundException carrying the absolute path,
			// which the catch blocks below turn into a response.
			if (handler == null) {
				throw new ResourceNotFoundException(exchange.path().toAbsolutePathString());
			}

			// Example: StaticDocsHandler reports isBlocking true, so docs are served even when
			// isEnabled is false, while a non-blocking handler with auth disabled gets 401.
			if (authContext.isEnabled() || handler.isBlocking()) {
				handler.processRequest(exchange);
				return;
			}

			String s = String.format("No access to the resource: %s", exchange.path().toAbsolutePathString());
			throw new UnauthorizedException(Collections.singletonList(s));
		} catch (UnauthorizedException e) {
			authService.clearSession(exchange);
			exchange.response().setStatusCode(401);
      	}catch (PaymentRequiredException e) {
			authService.clearSession(exchange);
			exchange.response().setStatusCode(402);
		} catch (TokenInvalidException e) {
			authService.clearSession(exchange);
			// The session is cleared and the exception is rethrown, so the response is left to the
			// caller.
			throw e;
		} catch (JsonErrorException e) {
			// The body is the exception's JSON rendering and the status is its own.
			sendError(exchange, e.toJson(), e, e.status());
		} catch (HttpErrorException e) {
			sendError(exchange, e.getMessage(), e, e.status());
		} catch (Exception e) {
			// String.valueOf turns a null message into the text null, so sendError never receives
			// a null string.
			sendError(exchange, String.valueOf(e.getMessage()), e, 500);
		} 

	}

	/**
	 * Accepts every exchange; the choice by path happens later, in findHandler.
	 */
	public boolean matches(HttpExchange exchange) {
		return true;
	}

	/**
	 * Linear scan that returns the first handler whose canProcess is true, or null when none is.
	 */
	private HttpRequestHandler findHandler(HttpExchange exchange) {
		for (HttpRequestHandler handler : handlers) {
			if (handler.canProcess(exchange)) {
				return handler;
			}
		}

		return null;
	}


	/**
	 * Logs the failure with path and code, sets the status and a UTF-8 plain-text type, and writes
	 * the message as the body. A write failure escalates as InternalServerErrorException with the
	 * original exception's message.
	 */
	private void sendError(HttpExchange exchange, String message, Exception e, int code) {
		log.error("Request Exception path: {}, code: {}. Exception: {} ",
				exchange.request().resourcePath(), code, e);
		IServerHttpResponse response = exchange.response();
		response.setStatusCode(code);
		response.setContentType(new ContentType("text/plain", StandardCharsets.UTF_8.name()));
		try {
			log.error(message);
			response.content().write(message.getBytes(Charsets.UTF_8));
		} catch (IOException ioException) {
			log.error("Error writing response {}", ioException);
			throw new InternalServerErrorException(e.getMessage());
		}
	}

}
