/*
 * Marshals folders by linking every file id and every non-virtual folder id, read from the fileIds
 * and folderIds lists in the object's data; a missing or non-list value adds nothing.
 */
package com.e1c.g5rt.ans.core.storage.treesql.marshaller;

import com.e1c.g5rt.ans.core.common.types.folder.Folder;
import com.e1c.g5rt.ans.core.storage.api.StorageObject;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class FolderMarshaller extends AbstractMarshaller {
    @Override
    protected Set<String> collectReferencedIds(StorageObject object) {
        var references = super.collectReferencedIds(object);
        var data = object.getData();

        Object fileIds = data.get("fileIds");
        if (fileIds instanceof List<?> listFileIds) {
            references.addAll((List<String>) listFileIds);
        }

        Object folderIds = data.get("folderIds");
        if (folderIds instanceof List<?> listFileIds) {
            // Only folder ids for which Folder.isVirtualFolder returns false become references.
            references.addAll(((List<String>)listFileIds).stream()
                    .filter(id -> !Folder.isVirtualFolder(id))
                    .collect(Collectors.toSet()));
        }

        return references;
    }
}
