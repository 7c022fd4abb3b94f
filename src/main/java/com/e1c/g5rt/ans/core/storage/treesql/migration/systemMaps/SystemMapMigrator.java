/*
 * Writes the built-in world map into storage as a single raw StorageObject, building its fields by
 * hand as a JSON string instead of going through the SystemWorldMap type; migrate saves the one
 * object that buildMap assembles.
 */
package com.e1c.g5rt.ans.core.storage.treesql.migration.systemMaps;

import com.e1c.g5rt.ans.core.storage.api.Storage;
import com.e1c.g5rt.ans.core.storage.api.StorageObject;
import com.e1c.g5rt.ans.core.storage.treesql.migration.ObjectType;
import com.e1c.g5rt.ans.core.utils.JsonUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SystemMapMigrator {
  private final Storage storage;

  public SystemMapMigrator(Storage storage) {
    this.storage = storage;
  }

  public void migrate() {
    storage.save(Collections.singletonList(buildMap()));
  }

  private StorageObject buildMap() {
    Map<String, Object> data = new HashMap<>();
    data.put("id", SystemWorldMap.ID);
    Map<String, Object> extent = new HashMap<>();
    // The extent, height and width repeat the values in the SystemWorldMap constructor, so both
    // must be changed together.
    extent.put("left", -169.1);
    extent.put("bottom", -76.59);
    extent.put("right", 190.09);
    extent.put("top", 83.65);
    data.put("extent", extent);
    data.put("height", 810);
    data.put("width", 1009);
    data.put("projection", "EPSG:3857");
    // The image text read from the resource is embedded whole, so the stored JSON carries the
    // image inline.
    data.put("imgData", SystemWorldMap.mapImg());
    StorageObject obj = new StorageObject(SystemWorldMap.ID);

    obj.setProperty("type", ObjectType.MARKER_MAP.toString());
    obj.setProperty("owner", "");
    obj.setProperty("deleteId", "");
    // Both version properties are set to the object's own ID.
    obj.setProperty("dataVersion", obj.getId());
    obj.setProperty("baseDataVersion", obj.getId());
    obj.setProperty("data", JsonUtils.toJson(data));
    // Links the object back to the storage by its storage name.
    obj.setReverseLinks(Collections.singletonList(storage.getStorageName()));

    return obj;
  }
}
