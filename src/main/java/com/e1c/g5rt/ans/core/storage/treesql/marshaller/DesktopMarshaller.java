/*
 * Marshals desktop objects by linking the rootFolderId from the object's data when present, on top
 * of the inherited references and original id.
 */
package com.e1c.g5rt.ans.core.storage.treesql.marshaller;

import com.e1c.g5rt.ans.core.storage.api.StorageObject;

import java.util.Set;

public class DesktopMarshaller extends AbstractMarshaller {
    @Override
    protected Set<String> collectReferencedIds(StorageObject object) {
        var referencedIds = super.collectReferencedIds(object);
        var rootFolderId = (String) object.getData().get("rootFolderId");

        if (rootFolderId != null) {
            referencedIds.add(rootFolderId);
        }

        return referencedIds;
    }
}
