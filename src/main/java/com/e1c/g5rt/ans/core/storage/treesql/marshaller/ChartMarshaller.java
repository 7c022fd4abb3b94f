/*
 * Collects the ids a chart points to: undo ids, global macros, user colour schemes, non-system
 * gradients, marker maps, areas mappings and, when the database reports the table absent, the data
 * source id. Each value is read from a nested path in the object's data and skipped when that path
 * is missing or holds another type.
 */
package com.e1c.g5rt.ans.core.storage.treesql.marshaller;

import com.e1c.g5rt.ans.core.common.types.colorScheme.ColorScheme;
import com.e1c.g5rt.ans.core.common.types.gradient.Gradient;
import com.e1c.g5rt.ans.core.database.internal.SourceRegistry;
import com.e1c.g5rt.ans.core.storage.api.StorageObject;
import com.e1c.g5rt.ans.core.utils.MapPaths;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChartMarshaller extends AbstractMarshaller {
    /**
     * Source registry consulted to decide whether the chart's data source id counts as a stored
     * reference.
     */
    private final SourceRegistry database;

    public ChartMarshaller(SourceRegistry database) {
        this.database = database;
    }

    @Override
    protected Set<String> collectReferencedIds(StorageObject object) {
        Set<String> collectedIds = super.collectReferencedIds(object);
        Map<String, Object> data = object.getData();

        Object undoIds = data.get("undoes");
        if (undoIds instanceof List<?> idList) {
            collectedIds.addAll((List<String>) idList);
        }

        MapPaths.findTyped(data, List.class, "state", "globalMacroIds")
                .ifPresent(collectedIds::addAll);

        MapPaths.findTyped(data, String.class, "state", "visualSettings", "colors", "colorSchemeId")
                .ifPresent(colorSchemeId -> {
                    // Only user colour schemes are linked; other scheme ids are left out.
                    if (ColorScheme.isUserColorScheme(colorSchemeId)) {
                        collectedIds.add(colorSchemeId);
                    }
                });

        MapPaths.findTyped(data, String.class, "state", "visualSettings", "colors", "gradientId")
                .ifPresent(gradientId -> {
                    // System gradients are skipped, so only other gradient ids become references.
                    if (!Gradient.isSystemGradient(gradientId)) {
                        collectedIds.add(gradientId);
                    }
                });

        MapPaths.findTyped(data, String.class, "state", "visualSettings", "markerMap", "mapId")
                .ifPresent(collectedIds::add);

        MapPaths.findTyped(data, String.class, "state", "visualSettings", "areasMap", "mappingId")
                .ifPresent(collectedIds::add);

        MapPaths.findTyped(data, String.class, "state", "dataSource", "id")
                .ifPresent(tableId -> {
                    var isTableAbsent = database.isTableAbsent(tableId);
                    // A null answer is treated like false, so the id is added only when the
                    // registry positively reports the table absent.
                    if (isTableAbsent != null && isTableAbsent) {
                        collectedIds.add(tableId);
                    }
                });

        return collectedIds;
    }
}
