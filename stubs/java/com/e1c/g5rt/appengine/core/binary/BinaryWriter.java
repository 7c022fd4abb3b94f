// Stand-in for the host's writer of single blobs.
package com.e1c.g5rt.appengine.core.binary;

import com.e1c.g5rt.blobstorage.api.BlobId;

import java.io.InputStream;

public interface BinaryWriter {
    void write(BlobId id, InputStream content, long contentLength, String contentType);
}
