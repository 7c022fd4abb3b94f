/*
 * Proxies map tile requests to upstream tile URL templates and decides what tile server objects
 * listing callers may see. A static map shared by all instances holds each object's light and dark
 * URL template; loadTileUrls builds it from storage on first use, cacheTileUrls extends it per
 * saved object, and requestTile reads it, substitutes z, x and y, and streams the fetched image
 * back. addVisibleObject skips deleted objects and strips url entries for non-admins.
 */
package com.e1c.g5rt.ans.core.tileServer.internal;

import static com.e1c.g5rt.ans.core.tileServer.api.TileServerKeys.DARK;
import static com.e1c.g5rt.ans.core.tileServer.api.TileServerKeys.DELETED;
import static com.e1c.g5rt.ans.core.tileServer.api.TileServerKeys.LIGHT;
import static com.e1c.g5rt.ans.core.tileServer.api.TileServerKeys.URL;

import com.e1c.g5.rt.http.ContentType;
import com.e1c.g5.rt.http.IQueryOptions;
import com.e1c.g5.rt.http.errors.InternalServerErrorException;
import com.e1c.g5rt.ans.core.storage.api.FieldFilter;
import com.e1c.g5rt.ans.core.storage.api.ObjectSelector;
import com.e1c.g5rt.ans.core.storage.api.SelectorFactory;
import com.e1c.g5rt.ans.core.storage.api.Storage;
import com.e1c.g5rt.ans.core.storage.api.StorageObject;
import com.e1c.g5rt.ans.core.storage.treesql.migration.ObjectType;
import com.e1c.g5rt.ans.core.tileServer.api.TileServer;
import com.e1c.g5rt.ans.core.utils.JsonUtils;
import com.e1c.g5rt.appengine.core.http.espi.HttpExchange;
import com.e1c.g5rt.appengine.core.http.espi.IServerHttpResponse;
import com.e1c.g5rt.appliedobjects.httpclient.api.ICloseableHttpResponse;
import com.e1c.g5rt.appliedobjects.httpclient.api.IHttpClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.threeten.bp.Duration;

public class TileServerImpl implements TileServer {
    private static final Logger LOG = LoggerFactory.getLogger(TileServerImpl.class);

    private final Storage storage;
    private final SelectorFactory queryFactory;
    private final IHttpClient httpClient;
    // Tile URL templates keyed by object id followed by the theme ("light" or "dark")
    private static volatile Map<String, String> tileUrls = null;
    /**
     * Used only as the connection timeout of the upstream tile request.
     */
    private final int timeoutSeconds = 30;

    @Inject
    TileServerImpl(IHttpClient httpClient, @Named("StorageWithOwnerNameDecorator") Storage storage,
                   SelectorFactory queryFactory) {
        this.httpClient = httpClient;
        this.storage = storage;
        this.queryFactory = queryFactory;
    }

    @Override
    public void loadTileUrls() {
        synchronized (TileServerImpl.class) {
            Map<String, String> urls = new ConcurrentHashMap<>();
            ObjectSelector selector  = this.queryFactory.selectByField(
                    "type", ObjectType.TILE_SERVER.toString());
            Iterable<StorageObject> objects = this.storage.select(
                    selector, FieldFilter.including("data", "id"));
            for (StorageObject storageObject : objects) {
                putTileUrls(urls, storageObject);
            }
            tileUrls = urls;
        }
    }

    @Override
    public void cacheTileUrls(StorageObject storageObject) {
        synchronized (TileServerImpl.class) {
            if (tileUrls == null) {
                loadTileUrls();
            }
            putTileUrls(tileUrls, storageObject);
        }
    }

    /**
     * Requires data to hold light and dark maps, each with a url string; keys are the id plus the
     * theme, so object abc yields abclight and abcdark. The deleted flag is not checked, so
     * deleted objects still get entries.
     */
    private static void putTileUrls(Map<String, String> urls, StorageObject storageObject) {
        HashMap<String, Object> data =
                JsonUtils.fromString(storageObject.getProperty("data"), HashMap.class);
        HashMap<String, Object> lightTheme = (HashMap<String, Object>)data.get(LIGHT);
        HashMap<String, Object> darkTheme = (HashMap<String, Object>)data.get(DARK);
        String sLightUrl = (String)lightTheme.get(URL);
        String sDarkUrl = (String)darkTheme.get(URL);
        urls.put(storageObject.getId() + LIGHT, sLightUrl.toString());
        urls.put(storageObject.getId() + DARK, sDarkUrl.toString());

    }

    @Override
    public void addVisibleObject(List<Map<String, Object>> result,
                                     boolean includeData, StorageObject object, boolean isAdmin) {
        HashMap<String, Object> data =
                JsonUtils.fromString(object.getProperty("data"), HashMap.class);
        if ((Boolean) data.get(DELETED)) {
            return;
        }

        if (isAdmin) {
            result.add(object.toMap(includeData));
        }
        else {
            data.remove(URL);
            ((Map<String, Object>) data.get(LIGHT)).remove(URL);
            ((Map<String, Object>) data.get(DARK)).remove(URL);
            result.add(object.setProperty("data", JsonUtils.toJson(data)).toMap(includeData));
        }
    }

    @Override
    public void requestTile(HttpExchange exchange) {
        if (tileUrls == null) {
            loadTileUrls();
        }
        IQueryOptions queryParams = exchange.getQueryOptions();
        String mapId = queryParams.get("id");
        String tileUrl = tileUrls.get(mapId)
                .replace("{z}", queryParams.get("z"))
                .replace("{x}", queryParams.get("x"))
                .replace("{y}", queryParams.get("y"));

        LOG.info("requestTile " + tileUrl);
        // Upstream bytes are written whole as image/png; the upstream status and content type are
        // not forwarded, and try-with-resources closes the upstream response.
        try(ICloseableHttpResponse tileResponse = httpClient
                .withConnectionTimeout(Duration.ofSeconds(timeoutSeconds))
                .createRequest("GET", tileUrl)
                .execute()){
            try {
                IServerHttpResponse response = exchange.getResponse();
                response.setContentType(new ContentType("image/png"));
                response.content().write(tileResponse.getBodyStream().readAllBytes());
            } catch (IOException e) {
                // Failures reading the upstream body or writing the reply become
                // InternalServerErrorException.
                throw new InternalServerErrorException(e);
            }
        }
    }
}
