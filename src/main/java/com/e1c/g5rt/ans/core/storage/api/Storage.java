/*
 * Contract for an object store. Reads take an ObjectSelector and a FieldFilter, writes take
 * batches of StorageObject, and deletes go by selector or by a list of ids. Rights are read and
 * written per object id. The lock and suspend methods each hand back a ManagedResource rather than
 * taking a callback.
 */
package com.e1c.g5rt.ans.core.storage.api;

import com.e1c.g5rt.ans.core.storage.treesql.Right;
import com.e1c.g5rt.ans.core.utils.ManagedResource;

import java.util.Collection;
import java.util.List;

public interface Storage
{
    String BASE_STORAGE_NAME = "BaseStorage";

    Iterable<StorageObject> select(ObjectSelector selector, FieldFilter fieldFilter);

    /**
     * Only blobId is excluded and the include set stays empty, so every other field is still
     * returned.
     */
    default Iterable<StorageObject> selectWithoutBlobId(ObjectSelector selector)
    {
        return select(selector, FieldFilter.excluding(FieldFilter.BLOB_ID));
    }

    String getStorageName();

    void save(Iterable<StorageObject> objects);

    void saveWithoutLinks(Iterable<StorageObject> objects);

    void patch(Iterable<StorageObject> objects);

    void deleteBySelector(ObjectSelector selector);

    void deleteByIds(Collection<String> ids);

    void linkToRoot(Collection<String> ids);

    void unlinkFromRoot(Collection<String> ids);

    boolean hasObject(String id);

    boolean isEmpty();

    ManagedResource acquireWriteLock();

    List<Right> getRights(String objId);

    void setRights(String objId, List<Right> right);

    ManagedResource suspendRightsCheck();

    ManagedResource suspendVersionCheck();

    ManagedResource suspendValidation();

    ManagedResource suspendNotifications();

}
