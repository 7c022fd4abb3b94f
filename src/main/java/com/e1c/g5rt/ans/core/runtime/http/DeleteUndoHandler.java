/*
 * Serves a POST to the one-segment path deleteUndo. The caller is authenticated, must be in admin
 * mode, and must use POST. The base storage write lock is then taken and its rights and version
 * checks are suspended. Queries, charts and dashboards found by the migration query are then
 * passed in turn to resetUndoState, and VersionHolder is asked to collect at once. A failed admin
 * check clears the session and answers 401. Other HTTP errors propagate to the caller. Any other
 * exception becomes a 500 with a text body.
 */
package com.e1c.g5rt.ans.core.runtime.http;

import com.e1c.g5rt.ans.core.auth.api.AllowedUsersService;
import com.e1c.g5rt.ans.core.auth.api.AuthManager;
import com.e1c.g5rt.ans.core.storage.api.Storage;
import com.e1c.g5rt.ans.core.storage.api.StorageObject;
import com.e1c.g5rt.ans.core.storage.api.VersionHolder;
import com.e1c.g5rt.ans.core.storage.treesql.migration.MigrationObjectQuery;
import com.e1c.g5rt.ans.core.storage.treesql.migration.ObjectType;
import com.e1c.g5rt.ans.core.utils.ManagedResource;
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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import java8.util.Sets;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Delete undo http handler
 */
public final class DeleteUndoHandler implements AnalyticsService {

  /**
   * Admin-only endpoint that clears undo history for queries, charts and dashboards, then collects
   * garbage at once.
   */
  private static final Logger logger = LoggerFactory.getLogger(DeleteUndoHandler.class);

  private static final String deleteUndoName = "deleteUndo";
  /**
   * The path is parsed once and shared by every call to matches.
   */
  private static final ResourcePath deleteUndoPath = ResourcePath.parse(deleteUndoName);
  /**
   * Used only as the allowed set reported when a non-POST request is rejected.
   */
  private static final Set<HttpMethod> allowedMethods =
      Sets.of(HttpMethod.POST);

  private final AllowedUsersService authManager;
  private final AuthManager accessChecker;
  /**
   * The base storage supplies the lock and the check suspensions, while the VersionHolder below is
   * used only for the immediate collection.
   */
  private final Storage baseStorage;
  private final VersionHolder storage;
  private final MigrationObjectQuery migrator;

  @Inject
  public DeleteUndoHandler(
      AllowedUsersService authManager,
      AuthManager accessChecker,
      @Named("BaseStorage") Storage baseStorage,
      MigrationObjectQuery migrator,
      VersionHolder storage
  ) {
    this.authManager = authManager;
    this.accessChecker = accessChecker;
    this.baseStorage = baseStorage;
    this.migrator = migrator;
    this.storage = storage;
  }

  @Override
  public boolean matches(HttpExchange exchange) {
    // Both conditions are needed: "/deleteUndo" has one segment and matches, but "/deleteUndo/x"
    // starts with the same prefix and has two segments, so it does not.
    return exchange.getPath().startsWith(deleteUndoPath) && exchange.getPath().size() == 1;
  }

  @Override
  public void handle(HttpExchange exchange) {
    try {
      logger.info("Handle api request {} {}", exchange.getMethod().toString(),
          exchange.getPath().toString());
      // The request is authenticated before the admin check so that isAdminMode() sees this
      // request's credentials.
      authManager.authenticate(exchange);
      logger.info("Success auth {}", exchange.getMethod().toString());
      // The admin check comes before the method check, so a GET from a non-admin gets 401, not
      // 405.
      if (!accessChecker.isAdminMode()) {
        throw new UnauthorizedException(Collections.singletonList(
            String.format("No access to the resource: %s", exchange.getPath().toAbsolutePathString())));
      }
      if (!exchange.getMethod().equals(HttpMethod.POST)) {
        throw new MethodNotAllowedException(allowedMethods);
      }
      processUndo(exchange);
    } catch (UnauthorizedException e) {
      // The session is cleared and 401 is set with no body, and no exception leaves the handler.
      authManager.clearSession(exchange);
      exchange.getResponse().setStatusCode(401);
    } catch (HttpErrorException e) {
      // HTTP error exceptions other than UnauthorizedException, such as the one thrown for a wrong
      // method, are rethrown unchanged so the caller builds that response.
      throw e;
    } catch (Exception e) {
      // Any other failure becomes a 500 with the exception message as the body, or the
      // exception's string form when it has no message.
      logger.error("Request Exception path: {}. Exception: {}", exchange.getPath(), e);
      exchange.getResponse().setStatusCode(500);
      exchange.getResponse()
          .setContentType(new ContentType("text/html", StandardCharsets.UTF_8.name()));
      try {
        exchange.getResponse().content()
            .write((e.getMessage() != null ? e.getMessage() : e.toString()).getBytes(Charsets.UTF_8));
      } catch (IOException ex) {
        logger.error("Error writing response", ex);
        // If the error body cannot be written, the original exception's message is carried on in
        // an InternalServerErrorException.
        throw new InternalServerErrorException(e.getMessage());
      }
    }
  }

  /**
   * Try-with-resources closes the resources in reverse order: the version check, then the rights
   * check, then the write lock. If any pass or the collection throws, the 200 is never set and
   * handle turns the exception into a 500.
   */
  private void processUndo(HttpExchange exchange) {
    // The write lock and the two check suspensions are held across all three passes and released
    // before the 200 status is set.
    try (
        ManagedResource writeLock = baseStorage.acquireWriteLock();
        ManagedResource rightsCheckSuspended = baseStorage.suspendRightsCheck();
        ManagedResource versionCheckSuspended = baseStorage.suspendVersionCheck()
    ) {
      // The false argument is passed the same way for all three object kinds, and each matching
      // object with its property map goes to resetUndoState.
      migrator.forEachOfKindWithLinks(ObjectType.QUERY, this::resetUndoState, false);
      migrator.forEachOfKindWithLinks(ObjectType.CHART, this::resetUndoState, false);
      migrator.forEachOfKindWithLinks(ObjectType.DASHBOARD, this::resetUndoState, false);
      // The immediate garbage collection comes last, after every object's undo state has been cleared.
      storage.collectNow();
    }
    exchange.getResponse().setStatusCode(200);
  }

  /**
   * Called once per object found by the migrator. Each entry of the undoes list is removed from
   * the object's links, a fresh id from the migrator becomes its dataVersion, and the property map
   * is left with index 0 and an empty history. For example, undoes [a, b] with currentUndoIndex 2
   * ends with links a and b gone, currentUndoIndex 0 and undoes empty.
   */
  private void resetUndoState(StorageObject so, Map<String, Object> property) {
    // The property value is read as a raw List, and a missing key skips link removal but still
    // resets the other fields.
    List undoes = (List) property.get("undoes");
    if (undoes != null) {
      // drop the links to the stored undo entries
      undoes.forEach((Consumer<String>) so.getLinks()::remove);
    }
    so.setProperty("dataVersion", migrator.newId());
    property.put("currentUndoIndex", 0);
    // List.of() gives an immutable empty list as the new history.
    property.put("undoes", List.of());
  }
}
