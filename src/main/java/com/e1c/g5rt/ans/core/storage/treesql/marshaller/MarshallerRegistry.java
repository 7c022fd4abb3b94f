/*
 * Dispatches each stored object to the marshaller for its type property and returns that
 * marshaller's links. The table is built once in the constructor and cannot change afterwards; the
 * source registry is handed only to the query and chart marshallers, which use it to check tables.
 * A type passed here must be registered in the table, otherwise marshal throws instead of
 * returning links.
 */
package com.e1c.g5rt.ans.core.storage.treesql.marshaller;

import com.e1c.g5rt.ans.core.database.internal.SourceRegistry;
import com.e1c.g5rt.ans.core.storage.api.ObjectExtractor;
import com.e1c.g5rt.ans.core.storage.api.ObjectLinks;
import com.e1c.g5rt.ans.core.storage.api.StorageObject;

import java.util.Map;

import static java.util.Map.entry;

public class MarshallerRegistry implements ObjectExtractor {
    /**
     * Keyed by the type strings declared at the bottom of the class; Map.ofEntries makes it
     * immutable and rejects duplicate keys at construction.
     */
    private final Map<String, AbstractMarshaller> marshallers;

    public MarshallerRegistry(SourceRegistry database) {
        // The type constants are static, so they are already set when the constructor runs even
        // though they are declared below it.
        marshallers = Map.ofEntries(
                entry(USER_TYPE, new UserMarshaller()),
                entry(RIGHT_TYPE, new RightMarshaller()),
                entry(USER_FIELD_TYPE, new UserFieldMarshaller()),
                entry(DESKTOP_TYPE, new DesktopMarshaller()),
                entry(UNDO_TYPE, new UndoMarshaller()),
                entry(FOLDER_TYPE, new FolderMarshaller()),
                entry(QUERY_TYPE, new QueryMarshaller(database)),
                entry(DASHBOARD_TYPE, new DashboardMarshaller()),
                entry(CHART_TYPE, new ChartMarshaller(database)),
                entry(BLOB_TYPE, new BlobMarshaller()),
                entry(ADDITIONAL_DATASOURCE_TYPE, new AdditionalDataSourceMarshaller()),
                entry(GLOBAL_MACRO_TYPE, new GlobalMacroMarshaller()),
                entry(COLOR_SCHEME_TYPE, new ColorSchemeMarshaller()),
                entry(GRADIENT_TYPE, new GradientMarshaller()),
                entry(MARKER_MAP_TYPE, new MarkerMapMarshaller()),
                entry(AREAS_MAP_TYPE, new AreasMapMarshaller()),
                entry(AREAS_MAPPING_TYPE, new AreasMappingMarshaller()),
                entry(TILE_SERVER_TYPE, new TileServerMarshaller()),
                entry(ROOT_TYPE, new RootMarshaller())
        );
    }

    public ObjectLinks marshal(StorageObject obj) {
        // The type is read from the object's properties and selects the marshaller, whose links
        // are returned unchanged.
        return getMarshaller(obj.getProperty("type")).marshal(obj);
    }

    private AbstractMarshaller getMarshaller(String type) {
        var marshaller = marshallers.get(type);
        // An unknown type fails fast with IllegalArgumentException naming that type rather than
        // producing empty links.
        if (marshaller == null) {
            throw new IllegalArgumentException("No marshaller for object type: " + type);
        }

        return marshaller;
    }

    @Override
    public Object extract(StorageObject object) {
        return marshal(object);
    }

    /**
     * Type strings as stored in each object's type property; they are matched exactly, case
     * included, so globalMacro and globalmacro are different types.
     */
    private static final String CHART_TYPE = "chart";
    private static final String QUERY_TYPE = "query";
    private static final String FOLDER_TYPE = "folder";
    private static final String DASHBOARD_TYPE = "dashboard";
    private static final String UNDO_TYPE = "undo";
    private static final String DESKTOP_TYPE = "desktop";
    private static final String BLOB_TYPE = "blob";
    private static final String ADDITIONAL_DATASOURCE_TYPE = "additional-datasource";
    private static final String USER_FIELD_TYPE = "user-field";
    private static final String RIGHT_TYPE = "right";
    private static final String USER_TYPE = "user";
    private static final String GLOBAL_MACRO_TYPE = "globalMacro";
    private static final String COLOR_SCHEME_TYPE = "colorScheme";
    private static final String GRADIENT_TYPE = "gradient";
    private static final String MARKER_MAP_TYPE = "markerMap";
    private static final String AREAS_MAP_TYPE = "areasMap";
    private static final String AREAS_MAPPING_TYPE = "areasMapping";
    private static final String TILE_SERVER_TYPE = "tileServer";
    private static final String ROOT_TYPE = "root";
}
