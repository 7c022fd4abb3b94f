/*
 * Serves the objects HTTP resource: after authentication and an admin-mode check, handle sends a
 * path whose second segment is find to handleFind, and the bare objects path to handleObject,
 * which dispatches by method to create, get, put, patch or delete. All writes go through
 * saveObject. It builds a StorageObject from the parsed JSON body, holds the storage write lock
 * while it externalizes images and migrates the version, and then runs a per-method callback that
 * stamps a fresh dataVersion and stores the object. Reads go through queryObjects and
 * toResponseMap, which drop internal fields, add id and the type's version, and inline images.
 * Each request logs its own random operationId through logRequest and logResult.
 */
package com.e1c.g5rt.ans.core.runtime.http;

import com.e1c.g5.rt.http.ContentType;
import com.e1c.g5.rt.http.HttpMethod;
import com.e1c.g5.rt.http.ResourcePath;
import com.e1c.g5.rt.http.errors.BadRequestException;
import com.e1c.g5.rt.http.errors.HttpErrorException;
import com.e1c.g5.rt.http.errors.InternalServerErrorException;
import com.e1c.g5.rt.http.errors.MethodNotAllowedException;
import com.e1c.g5.rt.http.errors.ResourceNotFoundException;
import com.e1c.g5.rt.http.errors.UnauthorizedException;
import com.e1c.g5rt.ans.core.auth.api.AllowedUsersService;
import com.e1c.g5rt.ans.core.auth.api.AuthManager;
import com.e1c.g5rt.ans.core.bootstrap.api.BootstrapService;
import com.e1c.g5rt.ans.core.database.api.QueryExecutor;
import com.e1c.g5rt.ans.core.database.api.SchemaId;
import com.e1c.g5rt.ans.core.runtime.internal.IMessages;
import com.e1c.g5rt.ans.core.settings.api.ConnectionSettingsStorage;
import com.e1c.g5rt.ans.core.storage.api.FieldFilter;
import com.e1c.g5rt.ans.core.storage.api.ObjectSelector;
import com.e1c.g5rt.ans.core.storage.api.SelectorFactory;
import com.e1c.g5rt.ans.core.storage.api.Storage;
import com.e1c.g5rt.ans.core.storage.api.StorageException;
import com.e1c.g5rt.ans.core.storage.api.StorageObject;
import com.e1c.g5rt.ans.core.storage.treesql.migration.ImageMigration;
import com.e1c.g5rt.ans.core.storage.treesql.migration.ObjectMigrator;
import com.e1c.g5rt.ans.core.storage.treesql.migration.ObjectType;
import com.e1c.g5rt.ans.core.storage.treesql.migration.systemMaps.SystemWorldMap;
import com.e1c.g5rt.ans.core.utils.DataUtils;
import com.e1c.g5rt.ans.core.utils.JsonUtils;
import com.e1c.g5rt.ans.core.utils.ManagedResource;
import com.e1c.g5rt.appengine.ans.runtime.spi.AnalyticsService;
import com.e1c.g5rt.appengine.core.http.espi.HttpExchange;
import com.e1c.g5rt.appengine.core.http.espi.IServerHttpResponse;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Charsets;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import java8.util.Lists;
import java8.util.Sets;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import javax.inject.Inject;
import javax.inject.Named;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ObjectsHttpHandler implements AnalyticsService {
  private static final Logger LOG = LoggerFactory.getLogger(ObjectsHttpHandler.class);
  private static final String OBJECTS_SEGMENT = "objects";
  private static final ResourcePath OBJECTS_PATH = ResourcePath.parse(OBJECTS_SEGMENT);

  /**
   * Sent as the allowed-method set when handleObject meets a method that it does not dispatch.
   */
  private static final Set<HttpMethod> WRITE_METHODS =
      Sets.of(HttpMethod.POST, HttpMethod.PUT, HttpMethod.PATCH, HttpMethod.DELETE);
  private static final String FIND_SEGMENT = "find";
  /**
   * Sent as the allowed-method set when a find request uses anything other than POST.
   */
  private static final Set<HttpMethod> POST_ONLY = Sets.of(HttpMethod.POST);
  private static final String ID_PARAM = "id";

  private final AllowedUsersService authenticator;
  private final AuthManager accessChecker;

  private final BootstrapService bootstrapService;

  private final Storage storage;
  private final ObjectMigrator versionManager;
  private final SelectorFactory selectorFactory;
  private final QueryExecutor datasourceRegistry;

  private final ConnectionSettingsStorage settingsService;

  private final ImageMigration dataMigrator;

  /**
   * The storage argument is bound to the named StorageWithOwnerNameDecorator binding, so every
   * select, save and patch below goes through that binding.
   */
  @Inject
  public ObjectsHttpHandler(AllowedUsersService authenticator,
                            AuthManager accessChecker,
                            BootstrapService bootstrapService,
                            @Named("StorageWithOwnerNameDecorator") Storage storage,
                            SelectorFactory selectorFactory,
                            ObjectMigrator versionManager,
                            ConnectionSettingsStorage settingsService,
                            QueryExecutor datasourceRegistry,
                            ImageMigration dataMigrator) {
    this.authenticator = authenticator;
    this.accessChecker = accessChecker;
    this.bootstrapService = bootstrapService;
    this.storage = storage;
    this.selectorFactory = selectorFactory;
    this.settingsService = settingsService;
    this.versionManager = versionManager;
    this.datasourceRegistry = datasourceRegistry;
    this.dataMigrator = dataMigrator;
  }

  /**
   * Routes the request after authenticating it. Unauthorized requests end as a bare
   * 401, and HTTP errors are rethrown unchanged. Any other exception becomes a 500 whose body is
   * the exception message as text.
   */
  @Override
  public void handle(HttpExchange httpExchange) {
    try {
      LOG.info("Handle api request {} {}", httpExchange.getMethod().toString(), httpExchange.getPath().toString());
      authenticator.authenticate(httpExchange);
      LOG.info("Success auth {}", httpExchange.getMethod().toString());


      // A session without admin mode gets an UnauthorizedException, which the first catch turns
      // into a 401.
      if (accessChecker.isAdminMode()) {
        final ResourcePath path = httpExchange.getPath();
        // Examples: objects/find as POST goes to handleFind, objects/find as GET gives 405,
        // objects/abc gives 404, and objects alone goes to handleObject.
        if (path.size() > 1) {
          if (!path.segments().get(1).equals(FIND_SEGMENT)) {
            throw new ResourceNotFoundException();
          }
          if (!httpExchange.getMethod().equals(HttpMethod.POST)) {
            throw new MethodNotAllowedException(POST_ONLY);
          }
          handleFind(httpExchange);
        } else {
          handleObject(httpExchange);
        }
      } else {
        final String message = String.format(
            "No access to the resource: %s", httpExchange.getPath().toAbsolutePathString());
        throw new UnauthorizedException(Collections.singletonList(message));
      }
    } catch (UnauthorizedException e) {
      // Clears the session on the failure path before the 401 status is set.
      authenticator.clearSession(httpExchange);
      httpExchange.getResponse().setStatusCode(HttpURLConnection.HTTP_UNAUTHORIZED);
    } catch (HttpErrorException e) {
      // HttpErrorException instances such as the 404 and 405 above pass to the caller unchanged,
      // so that the caller sets their status.
      throw e;
    } catch (Exception ex) {
      LOG.error("Request Exception path: {}. Exception: {}", httpExchange.getPath(), ex);
      httpExchange.getResponse().setStatusCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
      httpExchange.getResponse().setContentType(new ContentType("text/html", StandardCharsets.UTF_8.name()));
      try {
        // The body falls back to toString when the exception has no message, so the 500 response
        // always has some text.
        httpExchange.getResponse().content().write((ex.getMessage() != null ? ex.getMessage() : ex.toString()).getBytes(Charsets.UTF_8));
      } catch (IOException e) {
        LOG.error("Error writing response", e);
        // If the error body cannot be written, the failure is escalated with the original
        // exception's message.
        throw new InternalServerErrorException(ex.getMessage());
      }
    }
  }

  @Override
  public boolean matches(HttpExchange httpExchange) {
    final ResourcePath path = httpExchange.getPath();
    // Matches any path that starts with objects, including deeper paths that handle later rejects
    // with 404.
    return path.startsWith(OBJECTS_PATH);
  }

  private void handleObject(HttpExchange httpExchange) {
    // Both check suspensions hold for the whole dispatched operation and are closed on return or on
    // any exception.
    try (final ManagedResource __ = storage.suspendRightsCheck();
        final ManagedResource ___ = storage.suspendVersionCheck()) {
      if (httpExchange.getMethod().equals(HttpMethod.POST)) {
        handleCreate(httpExchange);
      } else if (httpExchange.getMethod().equals(HttpMethod.GET)) {
        handleGet(httpExchange);
      } else if (httpExchange.getMethod().equals(HttpMethod.PUT)) {
        handlePut(httpExchange);
      } else if (httpExchange.getMethod().equals(HttpMethod.PATCH)) {
        handlePatch(httpExchange);
      } else if (httpExchange.getMethod().equals(HttpMethod.DELETE)) {
        handleDelete(httpExchange);
      } else {
        // Reached for any method other than POST, GET, PUT, PATCH and DELETE.
        throw new MethodNotAllowedException(WRITE_METHODS);
      }
    }
  }

  /**
   * SneakyThrows lets IOException from the response writes pass without a declaration, and
   * handle's generic catch then turns it into a 500.
   */
  @SneakyThrows
  private void handleFind(HttpExchange httpExchange) {
    final String operationId = DataUtils.randomUuid();
    final Map<String, Object> request = readBody(httpExchange);
    logRequest("find", operationId, request);

    final Map<String, List<String>> conditions = new HashMap<>();

    // Each body key becomes one field condition. A list value adds all its elements and a scalar
    // adds one. Non-string values fail the String cast, which gives a 500.
    for (final Map.Entry<String, Object> entry : request.entrySet()) {
      final List<String> list = conditions.computeIfAbsent(entry.getKey(), (k) -> new ArrayList<>());
      final Object value = entry.getValue();
      if (value instanceof List<?>) {
        // we have a list of values
        list.addAll((List<String>) value);
      } else {
        // we have just one string value
        list.add((String) value);
      }
    }

    final List<ObjectSelector> selectors = new ArrayList<>();

    // Example: {"type":"t","owner":["a","b"]} gives one selector for type with [t] and one for
    // owner with [a,b].
    for (final Map.Entry<String, List<String>> entry : conditions.entrySet()) {
      selectors.add(selectorFactory.selectByField(entry.getKey(),
          entry.getValue().toArray(new String[0])));
    }

    // The intersection means an object must match every field condition to be returned.
    final List<Map<String, Object>> objects
        = queryObjects(
        selectorFactory.intersect(selectors.toArray(new ObjectSelector[0])));

    final IServerHttpResponse httpResponse = httpExchange.getResponse();
    httpResponse.setStatusCode(HttpURLConnection.HTTP_OK);
    httpResponse.setContentType(new ContentType(
        "application/json", StandardCharsets.UTF_8.name()));

    // make json
    httpResponse.content().write("[".getBytes(StandardCharsets.UTF_8));
    for (int i = 0; i < objects.size(); i++) {
      Map<String, Object> object = objects.get(i);
      final String respJson = JsonUtils.toJsonObject(object).toString();
      httpResponse.content().write(respJson.getBytes(StandardCharsets.UTF_8));
      if (i != objects.size() - 1) {
        httpResponse.content().write(",".getBytes(StandardCharsets.UTF_8));
      }
    }
    httpResponse.content().write("]".getBytes(StandardCharsets.UTF_8));

    logResult("find", operationId, request);
  }

  @SneakyThrows
  private void handleGet(HttpExchange httpExchange) {
    // The id comes from the request parameters, not the body.
    final String id = httpExchange.getParams().get(ID_PARAM);
    final List<Map<String, Object>> objects = queryObjects(selectorFactory.selectIds(id));

    if (objects.size() == 0) {
      throw new ResourceNotFoundException();
    }

    // Only the first match is returned, even if the selector yields more than one.
    final Map<String, Object> object = objects.get(0);
    final String respJson = JsonUtils.toJsonObject(object).toString();

    final IServerHttpResponse httpResponse = httpExchange.getResponse();
    httpResponse.setStatusCode(HttpURLConnection.HTTP_OK);
    httpResponse.setContentType(new ContentType(
        "application/json", StandardCharsets.UTF_8.name()));
    httpResponse.content().write(respJson.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Returns the body as a map. Unparseable JSON and JSON that is not an object, such as an array,
   * both end as a 400 with the content error message.
   */
  private Map<String, Object> readBody(HttpExchange httpExchange) {
    final Object request;
    try {
      request = JsonUtils.parseJson(httpExchange.getInputStream());
      if (!(request instanceof Map<?, ?>)) {
        throw new BadRequestException(IMessages.Messages.request_content_error());
      }
    } catch (RuntimeException e) {
      throw new BadRequestException(IMessages.Messages.request_content_error(), e);
    }
    //noinspection unchecked
    return (Map<String, Object>) request;
  }


  @SneakyThrows
  private void handleCreate(HttpExchange httpExchange) {
    final String operationId = DataUtils.randomUuid();
    final Map<String, Object> request = readBody(httpExchange);
    logRequest("create", operationId, request);

    // A create must not supply an id, because the server generates it.
    if (request.containsKey(ID_PARAM)) {
      throw new BadRequestException(IMessages.Messages.create_request_must_not_contain_id());
    }

    // The id is a random UUID with its hyphens removed, which gives 32 hexadecimal characters.
    final String id = UUID.randomUUID().toString().replace("-", "");
    // The callback runs inside saveObject's write lock. A StorageException is reported as a 400
    // that lists whichever linked ids are absent from storage.
    saveObject(id, request, storageObject -> {
      try {
        storage.save(withDataVersion(storageObject));
      } catch (StorageException e) {
        throw new BadRequestException(
            IMessages.Messages.links_not_found(joinMissingLinks(storageObject.getLinks())));
      }
      logResult("create", operationId, request);
    });

    final IServerHttpResponse httpResponse = httpExchange.getResponse();
    httpResponse.setContentType(new ContentType(
        "application/json", StandardCharsets.UTF_8.name()));
    httpResponse.setStatusCode(HttpURLConnection.HTTP_CREATED);

    // Writes {"id":"<generated id>"} through the JsonGetter on IdResponse.
    new ObjectMapper().writeValue(httpResponse.content(), new IdResponse(id));
  }

  private void handlePut(HttpExchange httpExchange) {
    final String operationId = DataUtils.randomUuid();
    // The id parameter wins when present and must then match any id in the body. Without the
    // parameter, the body's id is used.
    String id = httpExchange.getParams().get(ID_PARAM);
    final Map<String, Object> request = readBody(httpExchange);
    logRequest("put", operationId, request);
    if (id != null) {
      checkIdMatches(id, request);
    } else {
      id = (String) request.get(ID_PARAM);
    }
    // A system map id ends the request before anything is saved and before any status is set.
    if (isSystemMap(id)) {
      return;
    }
    saveObject(id, request, storageObject -> {
      try {
        // User entries have their data migrated and go to bootstrapService instead of storage.
        // That branch stamps no dataVersion and logs no result.
        if (bootstrapService.isUserEntry(request)) {
          migrateData(storageObject);
          bootstrapService.saveEntry(storageObject);
        } else {
          storage.save(withDataVersion(storageObject));
          logResult("put", operationId, request);
        }
      } catch (StorageException e) {
        throw new BadRequestException(
            IMessages.Messages.links_not_found(joinMissingLinks(storageObject.getLinks())));
      }
    });
    // A successful put returns 204 with no body.
    httpExchange.getResponse().setStatusCode(HttpURLConnection.HTTP_NO_CONTENT);
  }

  /**
   * The same as put, except the object goes through storage.patch and the id can only come from the
   * request parameter.
   */
  private void handlePatch(HttpExchange httpExchange) {
    final String id = httpExchange.getParams().get(ID_PARAM);
    // System maps are checked before the body is read, so such a request body is never parsed.
    if (isSystemMap(id)) {
      return;
    }
    final String operationId = DataUtils.randomUuid();
    final Map<String, Object> request = readBody(httpExchange);
    logRequest("patch", operationId, request);
    checkIdMatches(id, request);
    saveObject(id, request, storageObject -> {
      try {
        storage.patch(withDataVersion(storageObject));
      } catch (StorageException e) {
        throw new BadRequestException(IMessages.Messages.links_not_found(
            joinMissingLinks(storageObject.getLinks())));
      }
      logResult("patch", operationId, request);
    });
    httpExchange.getResponse().setStatusCode(HttpURLConnection.HTTP_NO_CONTENT);
  }

  /**
   * Fails only when the body carries an id that differs. Example: parameter a1 and body id b2
   * gives a 400, while a body without an id passes.
   */
  private void checkIdMatches(String id, Map<String, Object> request) {
    if (request.containsKey(ID_PARAM) && !id.equals(request.get(ID_PARAM))) {
      throw new BadRequestException(IMessages.Messages.request_param_id_not_equal_id_field());
    }
  }

  private boolean isSystemMap(String id) {
    if (SystemWorldMap.isOneOfTheSystemMapId(id)) {
      return true;
    }
    return false;
  }

  /**
   * Expects the data property to hold a JSON object string. It parses that string, migrates the
   * USER type from version 1 to 2 in place, and stores it back as JSON text.
   */
  private void migrateData(StorageObject object) {
    final Map<String, Object> data =
        JsonUtils.fromString(object.getProperty("data"), HashMap.class);

    versionManager.migrateType(ObjectType.USER, object, data, 1, 2);

    object.setProperty("data", JsonUtils.toJson(data));
  }

  private void saveObject(String id, Map<String, Object> request,
                          Consumer<StorageObject> callback) {
    // Falls back to the body's id, so a null id parameter can still name the object.
    if (id == null) {
      id = (String) request.get(ID_PARAM);
    }
    final StorageObject storageObject = new StorageObject(id);
    // An absent version counts as 1. The key is removed so that it is not stored as a property,
    // and a non-integer value fails the Integer cast.
    final Integer versionObj = (Integer) request.get("version");
    final int version = versionObj != null ? versionObj : 1;
    request.remove("version");

    // Runs before the lock is taken, and it can rewrite the request's schemaId before the
    // properties are copied.
    attachSchema(request, storageObject);

    // The write lock stays held for the migration steps and the callback, so the save happens
    // inside it.
    try (final ManagedResource ___ = storage.acquireWriteLock()) {
      ObjectType type = ObjectType.fromType((String) request.get("type"));

      // The current version of the body's type decides whether embedded images are moved out of
      // the request before it is stored.
      if (dataMigrator.isMigrationNeeded(request, versionManager.getVersion(type))) {
        dataMigrator.externalizeImages(request);
      }

      // Links and reverseLinks become link sets. The id is skipped because the StorageObject
      // already carries it, and every other value must be a String.
      for (final Map.Entry<String, Object> entry : request.entrySet()) {
        if (entry.getKey().equals("links")) {
          storageObject.setLinks((ArrayList<String>) entry.getValue());
        } else if (entry.getKey().equals("reverseLinks")) {
          storageObject.setReverseLinks((ArrayList<String>) entry.getValue());
        } else if (entry.getKey().equals(ID_PARAM)) {
          continue;
        } else {
          storageObject.setProperty(entry.getKey(), (String) entry.getValue());
        }
      }
      // Upgrades the object from the version the client sent.
      versionManager.migrate(storageObject, version);

      // The callback runs last, still under the lock, so the migrated object is saved before the
      // lock is released.
      callback.accept(storageObject);
    }
  }

  /**
   * Only additional datasource objects are changed. Their schema is unloaded from the registry,
   * and the session's schemaId replaces any schemaId the client sent.
   */
  private void attachSchema(Map<String, Object> request, StorageObject storageObject) {
    final String type = (String) request.get("type");
    if (type == null) {
      return;
    }
    if (type.equals(ObjectType.ADDITIONAL_DATASOURCE.toString())) {
      // set schemaId of datasource object to be the same as one from session info
      final SchemaId schemaId = accessChecker.getSessionInfo().schemaId;
      datasourceRegistry.unloadSchema(schemaId, settingsService);
      request.remove("schemaId");
      storageObject.setProperty("schemaId", schemaId.value());
    }
  }

  private void handleDelete(HttpExchange httpExchange) {
    // Delete is answered with 405 directly by setting the status, without throwing.
    httpExchange.getResponse().setStatusCode(HttpURLConnection.HTTP_BAD_METHOD);
  }

  private void logRequest(String api, String operationId, Map<String, Object> request) {
    LOG.info("module=api,method={},operationId={},params={}", api, operationId, request);
  }

  private void logResult(String api, String operationId, Map<String, Object> request) {
    // Logs only the api name and operationId, so the request map passed in is not written.
    LOG.info("module=api,method={},operationId={},result=OK", api, operationId);
  }

  /**
   * Returns the links that storage does not hold, joined by commas. Example: links {a,b} where
   * only b is missing gives "b".
   */
  private String joinMissingLinks(Set<String> links) {
    final List<String> missingLinks = new ArrayList<>();
    for (final String link : links) {
      if (!storage.hasObject(link)) {
        missingLinks.add(link);
      }
    }
    return StreamSupport.stream(missingLinks).collect(
        Collectors.joining(","));
  }

  /**
   * Adds the current version of the object's type, except version 1. Example: a type at version 3
   * gets "version":3, and a type at version 1 gets no key.
   */
  private void putVersion(Map<String, Object> object) {
    final ObjectType type = ObjectType.fromType((String) object.get("type"));

    final int version = versionManager.getVersion(type);
    // do not add version field to objects with version 1
    if (version != 1) {
      object.put("version", version);
    }
  }

  private List<Map<String, Object>> queryObjects(ObjectSelector selector) {
    // Internal bookkeeping fields are filtered out of the selected objects.
    final Iterable<StorageObject> objects =
        storage.select(selector, FieldFilter.excluding("links", "reverseLinks", "dataVersion",
            "deleteId", "blobId"));
    final List<Map<String, Object>> results = new ArrayList<>();
    for (final StorageObject object : objects) {
      Map<String, Object> result = toResponseMap(object);
      results.add(result);
    }
    return results;
  }

  /**
   * Builds the response from a copy of the properties, adds the id and version, adds link lists
   * only when they are non-empty, and then inlines images.
   */
  private Map<String, Object> toResponseMap(StorageObject object) {
    final Map<String, Object> result = new HashMap<>(object.getProperties());
    result.put(ID_PARAM, object.getId());
    putVersion(result);

    if (!object.getLinks().isEmpty()) {
      result.put("links", new ArrayList<>(object.getLinks()));
    }
    if (!object.getReverseLinks().isEmpty()) {
      result.put("reverseLinks", new ArrayList<>(object.getReverseLinks()));
    }

    dataMigrator.inlineImages(result);

    return result;
  }

  /**
   * Each save gets a new random dataVersion. The single object is wrapped in a list because save
   * and patch take an Iterable.
   */
  private Iterable<StorageObject> withDataVersion(StorageObject object) {
    object.setProperty("dataVersion", UUID.randomUUID().toString());
    return Lists.of(object);
  }

  /**
   * The response body for create, which is serialized as a single id field.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  private static final class IdResponse {
    private final String id;

    IdResponse(String id) {
      this.id = id;
    }

    @JsonGetter("id")
    public String getId() {
      return id;
    }
  }
}
