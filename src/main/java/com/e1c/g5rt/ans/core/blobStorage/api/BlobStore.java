package com.e1c.g5rt.ans.core.blobStorage.api;

import com.e1c.g5rt.ans.core.common.types.blob.Blob;
import com.e1c.g5rt.utils.crypto.Sha256Signature;

import java.util.List;

public interface BlobStore {

  /**
   * Resolves a single descriptor to a Blob. getAll does the same for a list.
   */
  Blob get(BlobDescriptor descriptor);

  List<Blob> getAll(List<BlobDescriptor> descriptors);

  BlobData fetchData(String key);

  Sha256Signature computeSignature(BlobData data);

  BlobData fetchDataByKey(String key);

}
