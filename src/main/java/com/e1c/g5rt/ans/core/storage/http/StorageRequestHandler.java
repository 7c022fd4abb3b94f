/*
 * Serves the storage HTTP API under three path prefixes. processRequest picks a branch by path
 * prefix and method. A POST to strg/objs/list reads a filter document, builds selectors limited to
 * the caller's objects, and writes the matches as a JSON array. A PUT or PATCH to strg/objs reads
 * a JSON array of objects and saves or patches them. Any other accepted path is read as
 * storage/<id> and, for GET, answered with a 307 redirect to a resources URL. Typed storage
 * exceptions from the first two branches become HttpObjectChangeException variants.
 */
package com.e1c.g5rt.ans.core.storage.http;

import com.e1c.g5.rt.http.ContentType;
import com.e1c.g5.rt.http.HttpMethod;
import com.e1c.g5.rt.http.ResourcePath;
import com.e1c.g5.rt.http.errors.BadRequestException;
import com.e1c.g5.rt.http.errors.MethodNotAllowedException;
import com.e1c.g5rt.ans.core.auth.api.AuthManager;
import com.e1c.g5rt.ans.core.blobStorage.api.BlobStore;
import com.e1c.g5rt.ans.core.runtime.api.HttpRequestHandler;
import com.e1c.g5rt.ans.core.storage.api.FieldFilter;
import com.e1c.g5rt.ans.core.storage.api.ObjectSelector;
import com.e1c.g5rt.ans.core.storage.api.SelectorFactory;
import com.e1c.g5rt.ans.core.storage.api.Storage;
import com.e1c.g5rt.ans.core.storage.api.StorageObject;
import com.e1c.g5rt.ans.core.storage.treesql.exception.TypedException;
import com.e1c.g5rt.ans.core.storage.treesql.exception.TypedObjectException;
import com.e1c.g5rt.ans.core.storage.treesql.exception.TypedObjectMessageException;
import com.e1c.g5rt.ans.core.storage.treesql.migration.ObjectType;
import com.e1c.g5rt.ans.core.utils.DataUtils;
import com.e1c.g5rt.ans.core.utils.JsonUtils;
import com.e1c.g5rt.appengine.core.http.espi.HttpExchange;
import com.e1c.g5rt.appengine.core.http.espi.IServerHttpResponse;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import java8.util.stream.StreamSupport;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StorageRequestHandler implements HttpRequestHandler {
    private final static Logger logger = LoggerFactory.getLogger(StorageRequestHandler.class);
    /**
     * Only its first segment is used, to cut the prefix off the path when the object id is
     * extracted in processRequest.
     */
    private final static ResourcePath STORAGE_PATH = ResourcePath.parse("storage");
    private final static ResourcePath OBJS_PATH = ResourcePath.parse("strg/objs");
    /**
     * This path extends OBJS_PATH, so processRequest must test it before the plain objects prefix.
     */
    private final static ResourcePath OBJS_LIST_PATH = ResourcePath.parse("strg/objs/list");

    private final Storage storage;
    /**
     * filterFactory builds every ObjectSelector used here; authService supplies the session's
     * admin flag and user id for the owner restriction.
     */
    private final SelectorFactory filterFactory;
    private final AuthManager authService;
    private final BlobStore blobStorage;

    @Inject
    public StorageRequestHandler(@Named("StorageWithOwnerNameDecorator") Storage storage,
                                 SelectorFactory filterFactory,
                                 AuthManager authService,
                                 BlobStore blobStorage) {
        this.storage = storage;
        this.filterFactory = filterFactory;
        this.authService = authService;
        this.blobStorage = blobStorage;
    }

    @Override
    public void processRequest(HttpExchange httpExchange) {
        logger.info("Handle request: {}.", httpExchange.getPath());
        try {
            IServerHttpResponse response = httpExchange.getResponse();
            // Checked ahead of the strg/objs branch because the list path also starts with that
            // prefix; swapping the two checks would send list requests to updateObjects.
            if (httpExchange.getPath().startsWith(OBJS_LIST_PATH)) {
                if (httpExchange.getMethod().equals(HttpMethod.POST)) {
                    listObjects(httpExchange, response);
                    return;
                }
                throw new MethodNotAllowedException(Arrays.asList(HttpMethod.POST));
            }
            if (httpExchange.getPath().startsWith(OBJS_PATH)) {
                // updateObjects decides between save and patch from the same method, so only these
                // two may pass.
                if (!httpExchange.getMethod().equals(HttpMethod.PUT) && !httpExchange.getMethod().equals(HttpMethod.PATCH)) {
                    throw new MethodNotAllowedException(Arrays.asList(HttpMethod.PUT, HttpMethod.PATCH));
                }
                updateObjects(httpExchange, response);
                return;
            }
        } catch (TypedObjectMessageException e) {
            // Each typed storage exception is mapped to its own HTTP error: out of date, no write
            // permission, or invalid data. Catch clauses are tried in order, so a subtype must
            // stay above its supertype.
            throw HttpObjectChangeException.fromOutOfDate(e);
        } catch (TypedException e) {
            throw HttpObjectChangeException.fromNoWritePermission(e);
        } catch (TypedObjectException e) {
            throw HttpObjectChangeException.fromInvalidData(e);
        } catch (RuntimeException | IOException re) {
            // Other failures in the two branches end as a bad request. These include JSON parse
            // errors, failed casts, missing ids and the wrapped IOException from listObjects.
            throw new BadRequestException(re);
        }
        // Reached only when neither objects prefix matched. For example, /storage/abc123 becomes
        // abc123. This code is outside the try, so errors from the redirect are not mapped.
        String objectId = httpExchange.getPath().toAbsolutePathString().replaceFirst("/" + STORAGE_PATH.first() + "/", "");
        if (httpExchange.getMethod().equals(HttpMethod.GET)) {
            redirectToObject(objectId, httpExchange);
            return;
        }
        throw new MethodNotAllowedException(Arrays.asList(HttpMethod.GET));
    }

    /**
     * Builds one StorageObject per JSON map and stores the whole batch in a single call after the
     * loop. Any bad entry therefore aborts the request before anything is written.
     */
    private void updateObjects(HttpExchange httpExchange, IServerHttpResponse response) {
        List<StorageObject> objects = new ArrayList<>();
        final List<Map<String, Object>> objectMaps = JsonUtils.fromStream(httpExchange.getInputStream(), ArrayList.class);

        List<String> objectIds = new ArrayList<>();
        for (Map<String, Object> objectMap : objectMaps) {
            // An entry without an id throws IllegalArgumentException, which processRequest reports
            // as a bad request.
            Preconditions.checkArgument(objectMap.containsKey("id"));
            StorageObject object = new StorageObject((String) objectMap.get("id"));
            // links and reverseLinks are passed on as lists. data is serialized back into a JSON
            // string. Every other key except id must hold a string, or the cast throws.
            for (Map.Entry<String, Object> property : objectMap.entrySet()) {
                if (property.getKey().equals("links")) {
                    object.setLinks((ArrayList) property.getValue());
                } else if (property.getKey().equals("reverseLinks")) {
                    object.setReverseLinks((ArrayList) property.getValue());
                } else if (property.getKey().equals("data")) {
                    object.setProperty(property.getKey(), JsonUtils.toJson(property.getValue()));
                } else if (!property.getKey().equals("id")) {
                    object.setProperty(property.getKey(), (String) property.getValue());
                }
            }

            objects.add(object);
            objectIds.add(object.getId());
        }

        // PUT hands over the objects with save and PATCH with patch. Only these two methods can
        // reach this point.
        if (httpExchange.getMethod().equals(HttpMethod.PUT)) {
            storage.save(objects);
        } else {
            storage.patch(objects);
        }
        // Success is signalled only by status and content type; no body is written.
        response.setContentType(new ContentType("application/json", StandardCharsets.UTF_8.name()));
        response.setStatusCode(200);
    }

    /**
     * Each map in dto.filters is one group: its conditions are intersected, then all groups are
     * united. For example, [{type:[chart]},{id:[a,b]}] selects (type chart and owner is the
     * session user) or (id a or b).
     */
    private void listObjects(HttpExchange httpExchange, IServerHttpResponse response) throws IOException {
        LoadObjectListDTO dto = new ObjectMapper().readValue(httpExchange.getInputStream(), LoadObjectListDTO.class);

        List<ObjectSelector> filters = new ArrayList<>();
        for (Map<String, List<String>> dtoFilter : dto.filters) {
            List<ObjectSelector> internalFilters = new ArrayList<>();
            boolean customIds = false;
            boolean isUserObjects = false;
            for (Map.Entry<String, List<String>> entry : dtoFilter.entrySet()) {
                String field = entry.getKey();
                if (field.equals("data")) {
                    // A data condition uses only the first value, so an empty list throws and the
                    // request fails as a bad request.
                    internalFilters.add(filterFactory.selectFieldValue(field, entry.getValue().get(0)));
                } else {
                    if (field.equals("id")) {
                        customIds = true;
                    }
                    String[] values = entry.getValue().toArray(new String[0]);
                    internalFilters.add(filterFactory.selectByField(field, values));
                    // Reassigned for every non-data entry. It matters only when the group has a
                    // single entry, where it is true if that entry is type and lists the user
                    // type.
                    isUserObjects = field.equals("type") && Iterables.any(entry.getValue(), type -> type.equals(ObjectType.USER.toString()));
                }
            }
            // A group that names explicit ids is not limited by owner.
            if (!customIds) {
                // if NOT from ADMIN or LOAD from other than user catalog, SELECT only owned objects
                if (!(authService.getSessionInfo().isAdmin && dtoFilter.size() == 1 && isUserObjects)) {
                    // Apart from id groups, only an admin whose group is a lone type filter that
                    // includes the user type sees objects owned by others.
                    internalFilters.add(filterFactory.selectByField("owner", authService.getSessionInfo().userId));
                }
            }

            ObjectSelector intersect = filterFactory.intersect(internalFilters.toArray(new ObjectSelector[0]));
            filters.add(intersect);
        }

        ObjectSelector filter = filterFactory.union(filters.toArray(new ObjectSelector[0]));

        try {

            // Set.of throws on duplicate or null field names, which ends as a bad request. blobId
            // is always passed as the second field set.
            Iterable<StorageObject> objs = storage.select(filter, new FieldFilter(Set.of(dto.fields.toArray(new String[0])), Set.of("blobId")));
            List<Map<String, Object>> result = new ArrayList<>();
            // An empty field list means all fields, so data is included then, as it is when data
            // is listed.
            boolean containsData = (dto.fields.size() == 0) || StreamSupport.stream(dto.fields).anyMatch(field -> field.equals("data"));
            for (StorageObject obj : objs) {
                result.add(obj.toMap(containsData));
            }

            String content = JsonUtils.toJson(result);

            response.setContentType(new ContentType("application/json", StandardCharsets.UTF_8.name()));
            response.content().write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            logger.error("processObjsPost error", e);
            // processRequest catches this RuntimeException and turns it into a bad request.
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean canProcess(HttpExchange httpExchange) {
        // A path under any of the three prefixes is accepted, so processRequest treats anything
        // not under strg/objs as a storage id path.
        return httpExchange.getPath().startsWith(STORAGE_PATH) || httpExchange.getPath().startsWith(OBJS_PATH) || httpExchange.getPath().startsWith(OBJS_LIST_PATH);
    }

    private void redirectToObject(String id, HttpExchange httpExchange) {
        IServerHttpResponse response = httpExchange.getResponse();
        response.setContentType(new ContentType("application/json", StandardCharsets.UTF_8.name()));
        try {
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            DataUtils.copy(httpExchange.getInputStream(), result);
            String objectUrl = "/resources/?state=chart_id" + id;

            // The id prefixed with "id" is tried first and keeps the chart_id URL. If it is
            // absent, the bare id is tried and the URL becomes chart_<id>. For id 42: if "id42"
            // exists, the URL is /resources/?state=chart_id42; else if "42" exists, it is
            // /resources/?state=chart_42; else the request fails.
            if (!storage.selectWithoutBlobId(filterFactory.selectIds("id" + id)).iterator().hasNext()) {
                if (!storage.selectWithoutBlobId(filterFactory.selectIds(id)).iterator().hasNext()) {
                    // This is not an IOException, so it leaves the method unchanged rather than as
                    // a bad request.
                    throw new RuntimeException("Object not found");
                }
                objectUrl = "/resources/?state=chart_" + id;
            }

            // The URL goes both in the Location header and in the body.
            response.headers().add("Location", objectUrl);
            response.setStatusCode(307);
            // Closing the writer also closes response.content().
            try (Writer writer = new OutputStreamWriter(response.content(), StandardCharsets.UTF_8.name())) {
                writer.write(objectUrl);
            }
        } catch (IOException e) {
            logger.error("processGet error", e);
            // The IOException is logged here because it is not attached to the
            // BadRequestException.
            throw new BadRequestException();
        }
    }
}
