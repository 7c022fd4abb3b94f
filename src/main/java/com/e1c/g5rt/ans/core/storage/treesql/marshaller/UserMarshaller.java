/*
 * Collects the ids a user refers to: six id lists from the data (data sources, global macros,
 * colour schemes, gradients, marker maps, areas mappings), the desktop id, and the default colour
 * scheme when it is a user scheme.
 */
package com.e1c.g5rt.ans.core.storage.treesql.marshaller;

import com.e1c.g5rt.ans.core.common.types.colorScheme.ColorScheme;
import com.e1c.g5rt.ans.core.storage.api.StorageObject;

import java.util.List;
import java.util.Set;

public class UserMarshaller extends AbstractMarshaller {
    @Override
    protected Set<String> collectReferencedIds(StorageObject obj) {
        var references = super.collectReferencedIds(obj);
        var data = obj.getData();

        // Each list key is optional; a missing or non-list value is skipped, and list entries are
        // added without any type check.
        Object ids = data.get("datasourceIds");
        if (ids instanceof List<?>) {
            references.addAll((List<String>) ids);
        }
        ids = data.get("globalMacroIds");
        if (ids instanceof List<?>) {
            references.addAll((List<String>) ids);
        }
        ids = data.get("colorSchemeIds");
        if (ids instanceof List<?>) {
            references.addAll((List<String>) ids);
        }
        ids = data.get("gradientIds");
        if (ids instanceof List<?>) {
            references.addAll((List<String>) ids);
        }
        ids = data.get("markerMapIds");
        if (ids instanceof List<?>) {
            references.addAll((List<String>) ids);
        }
        ids = data.get("areasMappingIds");
        if (ids instanceof List<?>) {
            references.addAll((List<String>) ids);
        }
        // A missing desktopId adds nothing.
        var desktopId = (String) data.get("desktopId");

        if (desktopId != null) {
            references.add(desktopId);
        }
        var defaultColorSchemeId = (String) data.get("defaultColorSchemeId");
        // The default scheme is linked only when ColorScheme.isUserColorScheme accepts it, unlike
        // colorSchemeIds entries, which are all added; a missing value reaches that check as null.
        if (ColorScheme.isUserColorScheme(defaultColorSchemeId)) {
            references.add(defaultColorSchemeId);
        }

        return references;
    }
}
