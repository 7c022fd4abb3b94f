/*
 * Keeps blob binaries in the application's binary store. store writes one binary under a new id
 * through the BinaryWriter. storeAll builds an import object for each descriptor, with its own new
 * id and SHA-256 signature, and batch-imports them all. Both return Blob entries with the id,
 * name, content type and owner, in descriptor order. fetchData returns null when the binary store
 * has nothing under an id.
 */
package com.e1c.g5rt.ans.core.blobStorage.internal;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.ans.core.blobStorage.api.BlobData;
import com.e1c.g5rt.ans.core.blobStorage.api.BlobDescriptor;
import com.e1c.g5rt.ans.core.blobStorage.api.BlobStore;
import com.e1c.g5rt.ans.core.blobStorage.api.ContentBlob;
import com.e1c.g5rt.ans.core.common.types.blob.Blob;
import com.e1c.g5rt.appengine.core.binary.BinaryStore;
import com.e1c.g5rt.appengine.core.binary.BinaryWriter;
import com.e1c.g5rt.appengine.core.runtime.api.RuntimeContext;
import com.e1c.g5rt.blobstorage.api.BlobId;
import com.e1c.g5rt.blobstorage.api.IBlob;
import com.e1c.g5rt.blobstorage.api.IImportObject;
import com.e1c.g5rt.blobstorage.serialization.BlobHeader;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.utils.common.time.TimeService;
import com.e1c.g5rt.utils.crypto.Sha256Signature;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.inject.Inject;

public class BlobManagerImpl implements BlobStore
{
    private final RuntimeContext runtimeContext;
    private final BinaryStore binaryStore;
    private final BinaryWriter binaryWriter;

    @Inject
    public BlobManagerImpl(
        RuntimeContext runtimeContext,
        BinaryStore binaryStore,
        BinaryWriter binaryWriter)
    {
        this.runtimeContext = runtimeContext;
        this.binaryStore = binaryStore;
        this.binaryWriter = binaryWriter;
    }

    @Override
    public Blob store(BlobDescriptor descriptor)
    {
        // Each call makes a new id, so storing the same content twice yields two separate
        // binaries.
        BlobId blobId = BlobId.createNew();

        // The binary is written before the Blob is built, so if the write throws, no Blob is
        // returned.
        writeContent(blobId, descriptor.getContent());

        return toBlob(blobId.toString(), descriptor);
    }

    @Override
    public List<Blob> storeAll(List<BlobDescriptor> descriptors)
    {
        try
        {
            // Every import object is built, which includes reading and hashing its full content,
            // before any is imported.
            List<IImportObject> importObjects = new ArrayList<>();

            for (BlobDescriptor d : descriptors)
            {

                importObjects.add(toImportObject(d));
            }

            // One batch import into the blob storage of the current application covers all
            // descriptors; the second argument is passed as null.
            binaryStore.getBlobStorage(runtimeContext.getApplication()).batchImport(importObjects, null);

            // Results are paired with descriptors by index, so importObjects must stay in
            // descriptor order: result entry 2 gets descriptor 2's name and the id of
            // importObjects entry 2.
            return IntStream.range(0, descriptors.size())
                .mapToObj(i -> {
                    BlobDescriptor descriptor = descriptors.get(i);
                    String blobId = importObjects.get(i).getId().toString();

                    return new Blob(blobId, descriptor.getName(),
                        descriptor.getContent().getContentType(),
                        descriptor.getOwner());
                }).collect(Collectors.toList());
        }
        catch (IOException e)
        {
            // An IOException from the import fails the whole batch with an unchecked exception.
            throw new RuntimeException("Cannot import blobs");
        }
    }

    @Override
    @Nullable
    public BlobData fetchData(String blobId)
    {
        IBlob blob = findBinary(blobId);
        if (blob == null)
        {
            return null;
        }

        return BlobData.fromBlob(blob);
    }

    @Override
    public Sha256Signature computeSignature(BlobData data)
    {
        // The signature is a SHA-256 of the whole content, copied into a ByteString in memory.
        return Sha256Signature.calculate(ByteString.copyFrom(data.getBytes()));
    }

    @Override
    public BlobData fromDataUri(String dataUri)
    {
        return BlobData.fromDataUri(dataUri);
    }

    private Blob toBlob(String blobId, BlobDescriptor descriptor)
    {
        return new Blob(blobId, descriptor.getName(), descriptor.getContent().getContentType(),
            descriptor.getOwner());
    }

    private void writeContent(BlobId blobId, BlobData content)
    {
        binaryWriter.write(blobId, content.openStream(), content.getContentLength(),
            content.getContentType());
    }

    private IBlob findBinary(String blobId)
    {
        return binaryStore.getBlob(BlobId.fromString(blobId));
    }

    private ContentBlob toImportObject(BlobDescriptor descriptor)
    {
        // Header arguments, in order: a new id's bytes, the content's SHA-256, its length, its
        // content type, two flags, the current time in epoch milliseconds and two nulls.
        BlobHeader blobHeader = new BlobHeader(BlobId
            .createNew()
            .getBytes(),
            computeSignature(descriptor.getContent()).getBytes(),
            descriptor.getContent().getContentLength(),
            descriptor.getContent().getContentType(),
            true,
            false,
            System.currentTimeMillis(),
            null,
            null);

        // The import object keeps the full content bytes, so a batch holds every blob in memory
        // until batchImport runs.
        return new ContentBlob(descriptor.getContent().getBytes(), blobHeader,
            TimeService.systemDefaultTimeZone());
    }
}
