// Stand-in for the host's stored blob.
package com.e1c.g5rt.blobstorage.api;

import java.io.InputStream;

public interface IBlob {
    InputStream readContent();

    long contentLength();

    String contentType();
}
