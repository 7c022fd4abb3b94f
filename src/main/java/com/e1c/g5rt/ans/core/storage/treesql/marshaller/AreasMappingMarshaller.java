/*
 * Marshals areas-mapping objects by adding the mapId from the object's data to the references when
 * present; the original id comes from the base class.
 */
package com.e1c.g5rt.ans.core.storage.treesql.marshaller;

import com.e1c.g5rt.ans.core.storage.api.StorageObject;

import java.util.Set;

public class AreasMappingMarshaller extends AbstractMarshaller {
    @Override
    protected Set<String> collectReferencedIds(StorageObject obj) {
        var references = super.collectReferencedIds(obj);

        var mapId = (String) obj.getData().get("mapId");

        if (mapId != null) {
            references.add(mapId);
        }

        return references;
    }
}
