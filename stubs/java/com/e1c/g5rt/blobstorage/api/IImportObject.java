// Stand-in for the host's blob handed to a batch import; the plug-in's implementation supplies the
// id, content and content type the store keeps.
package com.e1c.g5rt.blobstorage.api;

import java.io.InputStream;

public interface IImportObject {
    BlobId getId();

    InputStream asInputStream();

    String getContentType();
}
