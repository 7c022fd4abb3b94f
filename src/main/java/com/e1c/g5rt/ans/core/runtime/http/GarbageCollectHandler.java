/*
 * Serves a POST to the one-segment path gc. The caller is authenticated, admin mode and POST are
 * required, and then VersionHolder runs garbage collection at once and 200 is set. A failed admin
 * check clears the session and answers 401. Other HTTP errors propagate to the caller, and any
 * other exception becomes a 500 with the message as a text body.
 */
package com.e1c.g5rt.ans.core.runtime.http;

import com.e1c.g5rt.ans.core.auth.api.AllowedUsersService;
import com.e1c.g5rt.ans.core.auth.api.AuthManager;
import com.e1c.g5rt.ans.core.storage.api.VersionHolder;
import com.e1c.g5rt.appengine.ans.runtime.spi.AnalyticsService;
import com.e1c.g5rt.appengine.core.http.espi.HttpExchange;
import com.e1c.g5.rt.http.ContentType;
import com.e1c.g5.rt.http.HttpMethod;
import com.e1c.g5.rt.http.ResourcePath;
import com.e1c.g5.rt.http.errors.HttpErrorException;
import com.e1c.g5.rt.http.errors.InternalServerErrorException;
import com.e1c.g5.rt.http.errors.MethodNotAllowedException;
import com.e1c.g5.rt.http.errors.UnauthorizedException;
import com.google.common.base.Charsets;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;

import java8.util.Sets;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Garbage collect http handler
 */
public final class GarbageCollectHandler implements AnalyticsService {

  /**
   * Admin-only endpoint that, on POST, runs garbage collection at once through VersionHolder.
   */
  private static final Logger logger = LoggerFactory.getLogger(GarbageCollectHandler.class);

  private static final String gcName = "gc";
  private static final ResourcePath gcPath = ResourcePath.parse(gcName);
  /**
   * Used only as the allowed set reported when a non-POST request is rejected.
   */
  private static final Set<HttpMethod> allowedMethods =
      Sets.of(HttpMethod.POST);

  private final AllowedUsersService authManager;
  private final AuthManager accessChecker;
  /**
   * This field is not final but is assigned only in the constructor.
   */
  private VersionHolder storage;

  @Inject
  public GarbageCollectHandler(
      AllowedUsersService authManager,
      AuthManager accessChecker,
      VersionHolder storage
  ) {
    this.authManager = authManager;
    this.accessChecker = accessChecker;
    this.storage = storage;
  }

  @Override
  public boolean matches(HttpExchange exchange) {
    // "/gc" matches, while "/gc/run" shares the prefix but has two segments, so it is left to
    // other handlers.
    return exchange.getPath().startsWith(gcPath) && exchange.getPath().size() == 1;
  }

  @Override
  public void handle(HttpExchange exchange) {
    try {
      logger.info("Handle api request {} {}", exchange.getMethod().toString(),
          exchange.getPath().toString());
      // The request is authenticated first so that the admin check reads this request's auth state.
      authManager.authenticate(exchange);
      logger.info("Success auth {}", exchange.getMethod().toString());
      // Because this check runs before the method check, a non-admin sending GET gets 401 instead
      // of 405.
      if (!accessChecker.isAdminMode()) {
        throw new UnauthorizedException(Collections.singletonList(
            String.format("No access to the resource: %s", exchange.getPath().toAbsolutePathString())));
      }
      if (!exchange.getMethod().equals(HttpMethod.POST)) {
        throw new MethodNotAllowedException(allowedMethods);
      }
      runGc(exchange);
    } catch (UnauthorizedException e) {
      // The session is cleared and only the 401 status is set, with no body.
      authManager.clearSession(exchange);
      exchange.getResponse().setStatusCode(401);
    } catch (HttpErrorException e) {
      // Other HTTP error exceptions, such as the one thrown for a wrong method, pass through
      // unchanged for the caller to answer.
      throw e;
    } catch (Exception e) {
      // Unexpected errors return 500 with the message as text. A null message falls back to
      // the exception's string form.
      logger.error("Request Exception path: {}. Exception: {}", exchange.getPath(), e);
      exchange.getResponse().setStatusCode(500);
      exchange.getResponse()
          .setContentType(new ContentType("text/html", StandardCharsets.UTF_8.name()));
      try {
        exchange.getResponse().content()
            .write((e.getMessage() != null ? e.getMessage() : e.toString()).getBytes(Charsets.UTF_8));
      } catch (IOException ex) {
        logger.error("Error writing response", ex);
        // A failed write of the error body is turned into an InternalServerErrorException carrying
        // the original exception's message.
        throw new InternalServerErrorException(e.getMessage());
      }
    }
  }

  /**
   * Only collectNow runs here; a 200 is set only if it returns normally.
   */
  private void runGc(HttpExchange exchange) {
    // Unlike the deleteUndo handler, no write lock is taken and no checks are suspended before
    // collecting.
    storage.collectNow();
    exchange.getResponse().setStatusCode(200);
  }
}
