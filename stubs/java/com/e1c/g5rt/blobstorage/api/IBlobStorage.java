// Stand-in for the host's blob storage of one application.
package com.e1c.g5rt.blobstorage.api;

import java.io.IOException;
import java.util.List;

public interface IBlobStorage {
    /** Stores every object under its id; options may be null. */
    void batchImport(List<IImportObject> objects, Object options) throws IOException;
}
