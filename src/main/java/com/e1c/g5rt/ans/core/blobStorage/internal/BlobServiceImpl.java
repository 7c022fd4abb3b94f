/*
 * Records uploaded blobs as objects in the base object storage and resolves them back to binary
 * data. Under the storage write lock, saveBlobs stores the binaries through BlobStore and then
 * saves one storage object per blob with its type, owner, binary id, content type and name.
 * Callers get back each Blob's id, which is also its storage object's id. fetchDataList selects
 * objects by id, reads their blobId property and fetches each binary from BlobStore. The
 * single-item methods wrap the list methods.
 */
package com.e1c.g5rt.ans.core.blobStorage.internal;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.ans.core.blobStorage.api.BlobStore;
import com.e1c.g5rt.ans.core.blobStorage.api.BlobData;
import com.e1c.g5rt.ans.core.blobStorage.api.BlobDescriptor;
import com.e1c.g5rt.ans.core.blobStorage.api.BlobUrlService;
import com.e1c.g5rt.ans.core.common.types.Entity;
import com.e1c.g5rt.ans.core.common.types.blob.Blob;
import com.e1c.g5rt.ans.core.storage.api.FieldFilter;
import com.e1c.g5rt.ans.core.storage.api.ObjectSelector;
import com.e1c.g5rt.ans.core.storage.api.SelectorFactory;
import com.e1c.g5rt.ans.core.storage.api.Storage;
import com.e1c.g5rt.ans.core.storage.api.StorageObject;
import com.e1c.g5rt.ans.core.storage.treesql.migration.ObjectType;
import com.e1c.g5rt.ans.core.utils.ManagedResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

public final class BlobServiceImpl implements BlobUrlService
{
    private final Storage storage;
    private final SelectorFactory filterFactory;
    private final BlobStore blobManager;

    @Inject
    public BlobServiceImpl(
        @Named("BaseStorage") Storage storage,
        SelectorFactory filterFactory,
        BlobStore blobManager)
    {
        this.storage = storage;
        this.filterFactory = filterFactory;
        this.blobManager = blobManager;
    }

    @Override
    public String saveBlob(BlobDescriptor descriptor)
    {
        // A single descriptor goes through the batch path, so the returned list holds exactly one
        // id.
        return saveBlobs(Collections.singletonList(descriptor)).get(0);
    }

    @Override
    public List<String> saveBlobs(List<BlobDescriptor> descriptors)
    {
        List<Blob> storedBlobs;
        // The write lock covers both storing the binaries and saving their objects, and
        // try-with-resources releases it even when either step throws.
        try (ManagedResource writeLock = storage.acquireWriteLock())
        {
            storedBlobs = blobManager.storeAll(descriptors);

            List<StorageObject> blobObjects = new ArrayList<>();
            for (int i = 0; i < storedBlobs.size(); i++)
            {
                Blob blob = storedBlobs.get(i);
                // The owner comes from the descriptor at the same index, which relies on storeAll
                // keeping descriptor order.
                String blobOwner = descriptors.get(i).getOwner();
                // The storage object is saved under the Blob's id, which is also the id returned
                // to the caller.
                StorageObject blobObject = new StorageObject(blob.getId());

                blobObject.setProperty("type", ObjectType.BLOB.toString());
                blobObject.setProperty("owner", blobOwner);
                blobObject.setProperty("blobId", blob.getBlobId());
                blobObject.setProperty("contentType", blob.getContentType());
                blobObject.setProperty("name", blob.getName());
                blobObject.setProperty("data", "{}");

                blobObject.setProperty("updated", blob.getUpdated());
                blobObject.setProperty("dataVersion", blob.getDataVersion());

                blobObjects.add(blobObject);
            }

            // All blob objects are saved in one call, after every binary is already stored.
            storage.save(blobObjects);
        }

        return storedBlobs.stream()
            .map(Entity::getId)
            .collect(Collectors.toList());
    }

    @Nullable
    @Override
    public BlobData fetchData(String blobId)
    {
        List<BlobData> result = fetchDataList(Collections.singletonList(blobId));

        // Null when no object has this id, and also when the object exists but BlobStore finds no
        // binary for it.
        return result.size() == 0 ? null : result.get(0);
    }

    @Override
    public List<BlobData> fetchDataList(List<String> blobIds)
    {
        // Ids without a matching object add nothing, so the result can be shorter than blobIds.
        ObjectSelector selector = filterFactory.selectIds(blobIds.toArray(new String[blobIds.size()]));
        // Only the blobId property is loaded, since it is the one read below.
        FieldFilter fields = FieldFilter.including("blobId");
        Iterable<StorageObject> storedObjects = storage.select(selector, fields);

        List<BlobData> result = new ArrayList<>();
        for (StorageObject storageObject : storedObjects)
        {
            String blobId = storageObject.getProperty("blobId");
            result.add(blobManager.fetchData(blobId));
        }

        return result;
    }
}
