package com.e1c.g5rt.ans.core.blobStorage.api;

import com.e1c.g5rt.ans.core.common.types.blob.Blob;
import com.e1c.g5rt.utils.crypto.Sha256Signature;

import java.util.List;

public interface BlobStore {

  /**
   * Writes a single descriptor's content as a new Blob. storeAll does the same for a list.
   */
  Blob store(BlobDescriptor descriptor);

  List<Blob> storeAll(List<BlobDescriptor> descriptors);

  BlobData fetchData(String key);

  Sha256Signature computeSignature(BlobData data);

  BlobData fromDataUri(String dataUri);

}
