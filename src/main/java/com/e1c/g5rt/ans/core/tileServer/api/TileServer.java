/*
 * Tile server operations: proxying tile image requests, loading and extending the cached tile URL
 * table from stored objects, and adding listable objects to results.
 */
package com.e1c.g5rt.ans.core.tileServer.api;

import com.e1c.g5rt.ans.core.storage.api.StorageObject;
import com.e1c.g5rt.appengine.core.http.espi.HttpExchange;

import java.util.List;
import java.util.Map;

public interface TileServer {
    void requestTile(HttpExchange exchange);

    void loadTileUrls();
    void cacheTileUrls(StorageObject storageObject);
    void addVisibleObject(List<Map<String, Object>> result, boolean includeData, StorageObject object, boolean isAdmin);
}
