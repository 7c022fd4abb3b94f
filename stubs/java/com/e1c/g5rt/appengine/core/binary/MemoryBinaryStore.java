// Stand-in for the host's blob store and writer: keeps the blobs of one application in memory, so
// what is written or imported can be read back by id.
package com.e1c.g5rt.appengine.core.binary;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.blobstorage.api.BlobId;
import com.e1c.g5rt.blobstorage.api.IBlob;
import com.e1c.g5rt.blobstorage.api.IBlobStorage;
import com.e1c.g5rt.blobstorage.api.IImportObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MemoryBinaryStore implements BinaryStore, BinaryWriter {
    private final Map<BlobId, IBlob> blobs = new ConcurrentHashMap<>();

    private record StoredBlob(byte[] bytes, String contentType) implements IBlob {
        @Override
        public InputStream readContent() {
            return new ByteArrayInputStream(bytes);
        }

        @Override
        public long contentLength() {
            return bytes.length;
        }
    }

    @Override
    public IBlobStorage getBlobStorage(G5ApplicationId application) {
        return (objects, options) -> {
            for (IImportObject object : objects) {
                try (InputStream in = object.asInputStream()) {
                    blobs.put(object.getId(), new StoredBlob(in.readAllBytes(), object.getContentType()));
                }
            }
        };
    }

    @Override
    public IBlob getBlob(BlobId id) {
        return blobs.get(id);
    }

    @Override
    public void write(BlobId id, InputStream content, long contentLength, String contentType) {
        try {
            blobs.put(id, new StoredBlob(content.readNBytes((int) contentLength), contentType));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
