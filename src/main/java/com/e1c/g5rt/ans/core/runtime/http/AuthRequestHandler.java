/*
 * Serves GET requests under the auth path. It reads the session query parameter, asks the
 * allowed-users service to set an auth token header for that session, and answers 200. Routing
 * relies on matches, which checks that the request path starts with the auth resource path, before
 * handle is called. Failures become status codes in one place: an UnauthorizedException clears the
 * session and gives 401, other HTTP errors are rethrown unchanged, and any other exception is
 * logged and answered with 500 and its message as a UTF-8 plain-text body.
 */
package com.e1c.g5rt.ans.core.runtime.http;

import com.e1c.g5.rt.http.ContentType;
import com.e1c.g5.rt.http.HttpMethod;
import com.e1c.g5.rt.http.ResourcePath;
import com.e1c.g5.rt.http.errors.HttpErrorException;
import com.e1c.g5.rt.http.errors.InternalServerErrorException;
import com.e1c.g5.rt.http.errors.MethodNotAllowedException;
import com.e1c.g5.rt.http.errors.UnauthorizedException;
import com.e1c.g5rt.ans.core.auth.api.AllowedUsersService;
import com.e1c.g5rt.ans.core.settings.api.ConnectionSettingsStorage;
import com.e1c.g5rt.appengine.ans.runtime.spi.AnalyticsService;
import com.e1c.g5rt.appengine.core.http.espi.HttpExchange;
import com.google.common.base.Charsets;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import java8.util.Sets;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthRequestHandler implements AnalyticsService {

  private static final Logger LOG = LoggerFactory.getLogger(AuthRequestHandler.class);

  private static final String AUTH_PATH = "auth";

  /**
   * Parsed once and reused; matches tests each request path against it as a prefix.
   */
  private static final ResourcePath AUTH_RESOURCE_PATH =
      ResourcePath.parse(AUTH_PATH);

  /**
   * Handed to MethodNotAllowedException so the rejection names GET as the only accepted method.
   */
  private static final Set<HttpMethod> ALLOWED_METHODS =
      Sets.of(HttpMethod.GET);

  private final AllowedUsersService authService;

  private final ConnectionSettingsStorage settingsService;


  @Inject
  public AuthRequestHandler(
      AllowedUsersService authService,
      ConnectionSettingsStorage settingsService) {
    this.authService = authService;
    this.settingsService = settingsService;
  }

  public void handle(HttpExchange exchange) {
    try {
      // The session id is read from the "session" query parameter before the method check, but only
      // used for GET.
      String sessionId = exchange.parameters().get("session");
      // Any method other than GET is refused here, before the session id is looked at.
      if (!exchange.method().equals(HttpMethod.GET)) {
        throw new MethodNotAllowedException(ALLOWED_METHODS);
      }

      // A missing session id yields 401 with no body and no auth token header.
      if (sessionId == null) {
        exchange.response().setStatusCode(401);
        return;
      }

      // The token header is set before the status. If setAuthTokenHeader throws
      // UnauthorizedException, the catch below clears the session and answers 401 instead of 200.
      authService.setAuthTokenHeader(exchange, sessionId);
      exchange.response().setStatusCode(200);
    } catch (UnauthorizedException ex) {
      authService.clearSession(exchange);
      exchange.response().setStatusCode(401);
    } catch (HttpErrorException ex) {
      // Other HttpErrorException types are rethrown untouched, so the caller decides their
      // response.
      throw ex;
    } catch (Exception ex) {
      // Any other failure is logged with the request path and reported as 500 with a plain-text
      // UTF-8 body.
      LOG.error("Request Exception path: {}. Exception: {}", exchange.path(), ex);
      exchange.response().setStatusCode(500);
      exchange.response().setContentType(new ContentType("text/plain", StandardCharsets.UTF_8.name()));
      try {
        // The body is the exception message, or its toString when the message is null.
        exchange.response().content().write((ex.getMessage() != null ? ex.getMessage() : ex.toString()).getBytes(Charsets.UTF_8));
      } catch(IOException ioException) {
        LOG.error("Error writing response {}", ioException);
        // If even the error body cannot be written, the failure escalates as
        // InternalServerErrorException carrying the original message.
        throw new InternalServerErrorException(ex.getMessage());
      }
    }
  }

  public boolean matches(HttpExchange exchange) {
    return exchange.path().startsWith(AUTH_RESOURCE_PATH);
  }

}
