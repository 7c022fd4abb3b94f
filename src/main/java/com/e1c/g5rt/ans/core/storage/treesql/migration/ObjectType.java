/*
 * Enumerates the kinds of stored objects, each paired with the name kept in an object's type
 * property, and resolves such a name back to its constant through a lookup table filled once when
 * the enum loads.
 */
package com.e1c.g5rt.ans.core.storage.treesql.migration;

import java.util.HashMap;
import java.util.Map;

public enum ObjectType {
    CHART("chart"),

    DASHBOARD("dashboard"),

    USER("user"),

    QUERY("query"),

    USER_FIELD("user-field"),

    UNDO("undo"),

    DESKTOP("desktop"),

    FOLDER("folder"),

    ADDITIONAL_DATASOURCE("additional-datasource"),

    MARKER_MAP("markerMap"),

    TILE_SERVER("tileServer"),

    GRADIENT("gradient"),

    COLOR_SCHEME("colorScheme"),

    AREAS_MAP("areasMap"),

    AREAS_MAPPING("areasMapping"),

    BLOB("blob"),

    ROOT("root"),

    DELETE("delete");

    private final String type;

    /**
     * Filled by the static block once all constants exist; fromType reads it, so an unknown or
     * null name yields null rather than an exception.
     */
    private static final Map<String, ObjectType> typeByName = new HashMap<>();

    static {
        for (ObjectType objectType: values()) {
            typeByName.put(objectType.type, objectType);
        }
    }

    ObjectType(String type) {
        this.type = type;
    }

    /**
     * Returns the stored name, which getVersions uses as its key and error messages print.
     */
    public String toString() {
        return type;
    }

    public static ObjectType fromType(String type) {
        return typeByName.get(type);
    }
}
