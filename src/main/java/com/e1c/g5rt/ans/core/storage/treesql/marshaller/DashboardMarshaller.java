/*
 * Collects the ids a dashboard refers to: its undo ids, the ids linked from its widgets and a user
 * colour scheme id. Widget ids are gathered per widget by collectLinkIds and merged into one set,
 * so an id used by several widgets appears once.
 */
package com.e1c.g5rt.ans.core.storage.treesql.marshaller;

import com.e1c.g5rt.ans.core.common.types.colorScheme.ColorScheme;
import com.e1c.g5rt.ans.core.storage.api.StorageObject;
import com.e1c.g5rt.ans.core.utils.MapPaths;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class DashboardMarshaller extends AbstractMarshaller {
    @Override
    protected Set<String> collectReferencedIds(StorageObject object) {
        var collectedIds = super.collectReferencedIds(object);
        var data = object.getData();

        var undoIds = data.get("undoes");
        if (undoIds instanceof List<?> idList) {
            collectedIds.addAll((List<String>) idList);
        }

        // A missing "widgets" key yields null here; such a dashboard has no widget ids.
        var widgets = (List<Map<String, Object>>) data.get("widgets");
        if (widgets != null)
            collectedIds.addAll(collectWidgetIds(widgets));

        // The colour scheme path starts at visualSettings here, one level higher than in charts,
        // and only user schemes are kept.
        MapPaths.findTyped(data, String.class, "visualSettings", "colors", "colorSchemeId").ifPresent(colorSchemeId -> {
            if (ColorScheme.isUserColorScheme(colorSchemeId)) {
                collectedIds.add(colorSchemeId);
            }
        });

        return collectedIds;
    }

    private Set<String> collectWidgetIds(List<Map<String, Object>> widgets) {
        return widgets.stream()
                .flatMap((widget) -> collectLinkIds(widget).stream())
                .collect(Collectors.toSet());
    }

    /**
     * Picks ids by widget type: a chart widget gives its chartId and an image widget its blobId,
     * each only when it is a String, while a text widget gives the id of every link whose type is
     * internal. For example, links [{type: internal, id: a}, {type: external, id: b}] yield only
     * a.
     */
    private List<String> collectLinkIds(Map<String, Object> widget) {
        List<String> linkIds = new ArrayList<>();
        var type = (String) widget.get("type");
        if ("chart".equals(type)) {
            var chartId = widget.get("chartId");
            if (chartId instanceof String) {
                linkIds.add((String) chartId);
            }
        }
        if ("image".equals(type)) {
            var blobId = widget.get("blobId");
            if (blobId instanceof String) {
                linkIds.add((String) blobId);
            }
        }
        if ("text".equals(type)) {
            // A text widget without a links key contributes no ids.
            List<Map<String, String>> links = widget.containsKey("links")
                    ? (List<Map<String, String>>) widget.get("links")
                    : Collections.emptyList();
            var ids = links.stream()
                    .filter(link -> "internal".equals(link.get("type")))
                    .map(link -> link.get("id"))
                    .collect(Collectors.toList());
            linkIds.addAll(ids);
        }

        // Any widget type may also carry a link.id, which is added on top of the type-specific
        // ids.
        MapPaths.findTyped(widget, String.class, "link", "id").ifPresent(linkIds::add);

        return linkIds;
    }
}
