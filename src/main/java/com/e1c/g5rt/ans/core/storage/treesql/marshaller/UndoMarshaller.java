/*
 * Marshals undo objects: every id in the entityIds list of the object's data becomes a reference,
 * and the base class supplies the original id.
 */
package com.e1c.g5rt.ans.core.storage.treesql.marshaller;

import com.e1c.g5rt.ans.core.storage.api.StorageObject;

import java.util.List;
import java.util.Set;

public class UndoMarshaller extends AbstractMarshaller {
    @Override
    protected Set<String> collectReferencedIds(StorageObject obj) {
        var references = super.collectReferencedIds(obj);

        var undoIds = obj.getData().get("entityIds");
        // A missing or non-list entityIds value adds nothing.
        if (undoIds instanceof List<?> listUndoIds) {
            references.addAll((List<String>) listUndoIds);
        }

        return references;
    }
}
