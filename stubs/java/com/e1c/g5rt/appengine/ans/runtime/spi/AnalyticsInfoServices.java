// Stand-in for the host's contract that lists the blobs the plug-in still references.
package com.e1c.g5rt.appengine.ans.runtime.spi;

import com.e1c.g5rt.blobstorage.api.BlobId;

import java.util.Collection;

public interface AnalyticsInfoServices {
    Collection<BlobId> getUsedBlobIds();
}
