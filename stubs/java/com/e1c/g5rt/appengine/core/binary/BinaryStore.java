// Stand-in for the host's binary (blob) store.
package com.e1c.g5rt.appengine.core.binary;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.blobstorage.api.BlobId;
import com.e1c.g5rt.blobstorage.api.IBlob;
import com.e1c.g5rt.blobstorage.api.IBlobStorage;

public interface BinaryStore {
    IBlobStorage getBlobStorage(G5ApplicationId application);

    /** The blob with this id, or null. */
    IBlob getBlob(BlobId id);
}
