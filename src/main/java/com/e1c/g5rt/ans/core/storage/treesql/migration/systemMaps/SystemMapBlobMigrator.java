package com.e1c.g5rt.ans.core.storage.treesql.migration.systemMaps;

import com.e1c.g5rt.ans.core.blobStorage.api.BlobData;
import com.e1c.g5rt.ans.core.blobStorage.api.BlobDescriptor;
import com.e1c.g5rt.ans.core.blobStorage.api.BlobStore;
import com.e1c.g5rt.ans.core.storage.api.Storage;
import com.e1c.g5rt.ans.core.storage.api.StorageObject;
import com.e1c.g5rt.ans.core.storage.treesql.migration.StorageObjectConverter;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class SystemMapBlobMigrator {
  private final BlobStore blobStore;
  private final Storage storage;

  public SystemMapBlobMigrator(BlobStore blobStore, Storage storage) {
    this.blobStore = blobStore;
    this.storage = storage;
  }

  /**
   * The image entry is built first because the map entry refers to the ID it gets; both are saved
   * in one call before the map is locked.
   */
  public void migrate() throws IOException {
    StorageObject imageEntry = buildImageEntry();
    StorageObject mapEntry = buildMapEntry(imageEntry.getId());
    storage.save(Arrays.asList(imageEntry, mapEntry));
    storage.linkToRoot(List.of(SystemWorldMap.ID));
  }

  private StorageObject buildImageEntry() {
    // The first line of the map resource is a data URI that holds the image data inline.
    BlobData blobData = blobStore.fromDataUri(SystemWorldMap.mapImg());
    BlobDescriptor imageDescription = new BlobDescriptor(blobData, SystemWorldMap.NAME, "");
    return StorageObjectConverter.fromBlob(blobStore.store(imageDescription));
  }

  private StorageObject buildMapEntry(String id) {
    // The argument is the image entry ID, which SystemWorldMap takes as its blobId.
    return StorageObjectConverter.fromWorldMap(new SystemWorldMap(id));
  }
}
