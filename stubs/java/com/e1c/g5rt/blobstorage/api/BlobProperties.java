// Stand-in for the host's extra blob properties (only passed around by the plug-in).
package com.e1c.g5rt.blobstorage.api;

public interface BlobProperties {
}
