/*
 * Builds StorageObject instances from other representations by flattening them into a map of
 * string properties; identifier and link lists become fields of the object and every other
 * non-null entry becomes a property.
 */
package com.e1c.g5rt.ans.core.storage.treesql.migration;

import com.e1c.g5rt.ans.core.common.types.blob.Blob;
import com.e1c.g5rt.ans.core.storage.api.StorageObject;
import com.e1c.g5rt.ans.core.storage.treesql.migration.systemMaps.SystemWorldMap;
import com.e1c.g5rt.ans.core.utils.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

/**
 * Функции для конвертации объектов
 */
public class StorageObjectConverter {

    /**
     * Round-trips the blob through JSON to get a plain map, then pulls id, links and reverseLinks
     * out so they are not copied as properties; missing link lists become empty lists. The data
     * property is forced to the string {}, and each remaining non-null value is cast to String, so
     * every other value in the blob's JSON form must be a string or the cast fails.
     */
    public static StorageObject fromBlob(Blob blob){
        Map map = JsonUtils.fromString(JsonUtils.toJson(blob), HashMap.class);
        StorageObject newObject = new StorageObject((String) map.remove("id"));
        List links = (List) map.remove("links");
        newObject.setLinks(links == null ? new ArrayList<>() : links);
        List reverseLinks = (List) map.remove("reverseLinks");
        newObject.setReverseLinks(reverseLinks == null ? new ArrayList<>() : reverseLinks);
        map.put("data", "{}");
        HashMap<String, String> properties = new HashMap<>();
        map.forEach((BiConsumer<String, Object>) (key, value) -> {
            if (value != null) {
                properties.put(key, (String) value);
            }
        });
        newObject.setProperties(properties);
        return newObject;
    }
    /**
     * Unlike fromBlob, links and reverse links are removed and not set on the new object, data
     * holds the JSON text of the map's data, deleteId is set to an empty string, and every other
     * non-null value is stored through toString.
     */
    public static StorageObject fromWorldMap(SystemWorldMap map){
        StorageObject newObject = new StorageObject(map.getId());
        Map properties = JsonUtils.convert(map, HashMap.class);
        properties.remove("id");
        properties.remove("links");
        properties.remove("reverseLinks");
        properties.put("data", JsonUtils.toJson(map.getData()));
        properties.put("deleteId", "");
        for (Map.Entry<String, Object> objectEntry : ((Set<Map.Entry<String, Object>>) properties.entrySet())) {
            if (objectEntry.getValue() != null) {
                newObject.setProperty(objectEntry.getKey(), objectEntry.getValue().toString());
            }

        }
        return newObject;
    }
}
