/*
 * Marshals marker-map objects: the blobId value in the object's data becomes a reference when
 * present, and the base class supplies the original id.
 */
package com.e1c.g5rt.ans.core.storage.treesql.marshaller;

import com.e1c.g5rt.ans.core.storage.api.StorageObject;

import java.util.Set;

public class MarkerMapMarshaller extends AbstractMarshaller {
    @Override
    protected Set<String> collectReferencedIds(StorageObject obj) {
        var references = super.collectReferencedIds(obj);

        var blobId = (String) obj.getData().get("blobId");

        if (blobId != null) {
            references.add(blobId);
        }

        return references;
    }
}
