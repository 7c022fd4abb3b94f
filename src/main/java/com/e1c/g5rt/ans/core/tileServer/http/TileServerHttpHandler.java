/*
 * Serves three HTTP routes under tileServer: GET on tileServer/tile is passed to TileServer, which
 * fetches and returns the tile image; POST on tileServer/objs/list builds an OR of AND field
 * selectors, queries storage and lets TileServer drop deleted objects and hide urls before
 * returning JSON; PUT or PATCH on tileServer/obj saves or patches objects, refreshes the tile URL
 * cache for each and then deletes those flagged deleted. canProcess claims those path prefixes,
 * and processRequest dispatches on path and method, turning runtime and I/O failures into bad
 * requests.
 */
package com.e1c.g5rt.ans.core.tileServer.http;

import static com.e1c.g5rt.ans.core.tileServer.api.TileServerKeys.DELETED;

import com.e1c.g5.rt.http.ContentType;
import com.e1c.g5.rt.http.HttpMethod;
import com.e1c.g5.rt.http.ResourcePath;
import com.e1c.g5.rt.http.errors.BadRequestException;
import com.e1c.g5.rt.http.errors.MethodNotAllowedException;
import com.e1c.g5rt.ans.core.auth.api.AuthManager;
import com.e1c.g5rt.ans.core.runtime.api.HttpRequestHandler;
import com.e1c.g5rt.ans.core.storage.api.FieldFilter;
import com.e1c.g5rt.ans.core.storage.api.ObjectSelector;
import com.e1c.g5rt.ans.core.storage.api.SelectorFactory;
import com.e1c.g5rt.ans.core.storage.api.Storage;
import com.e1c.g5rt.ans.core.storage.api.StorageObject;
import com.e1c.g5rt.ans.core.storage.http.LoadObjectListDTO;
import com.e1c.g5rt.ans.core.tileServer.api.TileServer;
import com.e1c.g5rt.ans.core.utils.JsonUtils;
import com.e1c.g5rt.appengine.core.http.espi.HttpExchange;
import com.e1c.g5rt.appengine.core.http.espi.IServerHttpResponse;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import java8.util.stream.StreamSupport;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TileServerHttpHandler implements HttpRequestHandler {
    private static final Logger LOG = LoggerFactory.getLogger(TileServerHttpHandler.class);

    /**
     * processRequest tests the tile path first, then the list path, then the single-object path;
     * canProcess accepts a request matching any of them.
     */
    private static final ResourcePath OBJS_LIST_PATH = ResourcePath.parse("tileServer/objs/list");
    private static final ResourcePath OBJ_PATH = ResourcePath.parse("tileServer/obj");
    private static final ResourcePath TILE_PATH = ResourcePath.parse("tileServer/tile");

    /**
     * Injected under the StorageWithOwnerNameDecorator name, the same named storage TileServerImpl
     * reads its tile URLs from.
     */
    private final Storage storage;
    private final SelectorFactory queryFactory;
    private final AuthManager authService;
    private final TileServer tileServer;

    @Inject
    public TileServerHttpHandler(@Named("StorageWithOwnerNameDecorator")Storage storage,
                                 SelectorFactory queryFactory, AuthManager authService, TileServer tileServer) {
        this.tileServer = tileServer;
        this.storage = storage;
        this.queryFactory = queryFactory;
        this.authService = authService;
    }

    @Override
    public void processRequest(HttpExchange exchange) {
        LOG.info("Handle tileServer request: {}.", exchange.getPath());

        final ResourcePath path = exchange.getPath();
        final HttpMethod httpMethod = exchange.getMethod();

        try {
            if (path.startsWith(TILE_PATH)) {
                if (httpMethod == HttpMethod.GET) {
                    tileServer.requestTile(exchange);
                }
                else {
                    throw new MethodNotAllowedException(Arrays.asList(HttpMethod.GET));
                }
            }
            else {
                IServerHttpResponse resp = exchange.getResponse();
                if (path.startsWith(OBJS_LIST_PATH)) {
                    if (exchange.getMethod().equals(HttpMethod.POST)) {
                        queryObjects(exchange, resp);
                    }
                    else {
                        throw new MethodNotAllowedException(Arrays.asList(HttpMethod.POST));
                    }
                } else if (exchange.getPath().startsWith(OBJ_PATH)) {
                    final HttpMethod method = exchange.getMethod();
                    if (method.equals(HttpMethod.PUT) || method.equals(HttpMethod.PATCH)) {
                        updateObjects(exchange, resp);
                    } else {
                        throw new MethodNotAllowedException(Arrays.asList(HttpMethod.PUT, HttpMethod.PATCH));
                    }
                }
            }
        } catch (RuntimeException | IOException e) {
            // Cast, parse and storage failures from any branch, plus the IOException from JSON
            // reading, reach the client as BadRequestException wrapping the cause.
            throw new BadRequestException(e);
        }
    }

    /**
     * Expects a JSON array of objects, each with an id; links and reverseLinks become link lists,
     * data is re-serialized into a JSON string property, and every other key must hold a string
     * and is stored as a same-named property. For example
     * {"id":"a","name":"OSM","data":{"deleted":false,"light":{"url":"t/{z}"},"dark":{"url":"d/{z}"}}}
     * yields object a with properties name and data and adds cache keys alight and adark.
     */
    private void updateObjects(HttpExchange exchange, IServerHttpResponse resp) {
        List<StorageObject> list = new ArrayList<>();
        ArrayList<Map> objects = JsonUtils.fromStream(exchange.getBody(), ArrayList.class);
        List<String> is = new ArrayList<>();
        List<String> deleteIds = new ArrayList<>();

        for (Map<String, Object> o: objects) {
            // An entry without id throws IllegalArgumentException, which processRequest turns into
            // a bad request.
            Preconditions.checkArgument(o.containsKey("id"));
            StorageObject obj = new StorageObject((String) o.get("id"));
            for (Map.Entry<String, Object> e: o.entrySet()) {
                switch (e.getKey()) {
                    case ("links"):
                        obj.setLinks((ArrayList<String>) e.getValue());
                        break;
                    case ("reverseLinks"):
                        obj.setReverseLinks((ArrayList<String>) e.getValue());
                        break;
                    case ("data"):
                        HashMap<String, Object> data = (HashMap<String, Object>)e.getValue();
                        // The data map must carry a boolean deleted entry; when true the object is
                        // still saved and cached, then removed after the save.
                        if (((Boolean)data.get(DELETED))) {
                            deleteIds.add(obj.getId());
                        }
                        obj.setProperty(e.getKey(), JsonUtils.toJson(data));
                        break;
                    case ("id"):
                        break;
                    default:
                        obj.setProperty(e.getKey(), (String) e.getValue());
                }
            }
            list.add(obj);
            is.add(obj.getId());
            // cacheTileUrls reads this object's light and dark urls, so the cache reflects the
            // body before storage is written.
            tileServer.cacheTileUrls(obj);
        }

        // PUT goes to storage.save and PATCH to storage.patch; deletions run afterwards, so a
        // flagged object is written and then removed.
        if (exchange.getMethod().equals(HttpMethod.PUT)) {
            storage.save((Iterable) list);
        } else {
            storage.patch((Iterable) list);
        }

        storage.deleteByIds(deleteIds);

        // Success returns status 200 with a JSON content type but no body.
        resp.setContentType(new ContentType("application/json", StandardCharsets.UTF_8.name()));
        resp.setStatusCode(200);
    }

    /**
     * Each filter map becomes an intersection of per-field selectors and the filters are unioned:
     * for filters [{"type":["tileServer"],"name":["a","b"]},{"id":["x"]}] the selector is
     * union(intersect(type, name), intersect(id)). Matches are limited to the requested fields and
     * passed to TileServer.addVisibleObject, which drops deleted objects and hides urls from
     * non-admins.
     */
    private void queryObjects(HttpExchange exchange, IServerHttpResponse resp) throws IOException {
        LoadObjectListDTO objectLisDto = new ObjectMapper().readValue(exchange.getBody(), LoadObjectListDTO.class);
        ArrayList<ObjectSelector> orSelectors = new ArrayList<>();

        for (Map<String, List<String>> filter : objectLisDto.filters) {
            ArrayList<ObjectSelector> andSelectors = new ArrayList<>();
            for (Map.Entry<String, List<String>> fieldNameValues : filter.entrySet()) {
                String fieldName = fieldNameValues.getKey();
                String[] values = fieldNameValues.getValue().toArray(new String[0]);
                andSelectors.add(queryFactory.selectByField(fieldName, values));
            }
            ObjectSelector objectSelector = queryFactory.intersect(andSelectors.toArray(new ObjectSelector[0]));
            orSelectors.add(objectSelector);
        }
        ObjectSelector orSelector = queryFactory.union(orSelectors.toArray(new ObjectSelector[0]));

        try {
            Iterable<StorageObject> result = storage.select(orSelector, FieldFilter.including(objectLisDto.fields.toArray(new String[0])));
            List<Map<String, Object>> objectList = new ArrayList<>();
            // true when all fields were requested or the "data" field is among them
            boolean includeData = objectLisDto.fields.size() == 0 || !StreamSupport.stream(objectLisDto.fields).noneMatch(s -> s.equals("data"));
            for (StorageObject object: result) {
                // The admin flag is read from the current session for each object, so the same
                // query returns different data depending on the caller.
                tileServer.addVisibleObject(objectList, includeData, object, authService.getSessionInfo().isAdmin);
            }

            String json = JsonUtils.toJson(objectList);
            resp.setContentType(new ContentType("application/json", StandardCharsets.UTF_8.name()));
            // No status code is set here, unlike updateObjects.
            resp.content().write(json.getBytes(StandardCharsets.UTF_8));

        } catch (IOException e) {
            // An IOException from select or writing is logged and rethrown unchecked, which
            // processRequest then maps to BadRequestException.
            LOG.error("tileServer processObjsPost error", e);
            throw new RuntimeException(e);
        }
    }


    @Override
    public boolean canProcess(HttpExchange exchange) {
        ResourcePath path = exchange.getPath();
        return path.startsWith(TILE_PATH) ||
                path.startsWith(OBJ_PATH) || path.startsWith(OBJS_LIST_PATH);
    }
}
