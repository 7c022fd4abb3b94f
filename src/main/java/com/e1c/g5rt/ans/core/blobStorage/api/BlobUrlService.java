package com.e1c.g5rt.ans.core.blobStorage.api;

import java.util.List;

public interface BlobUrlService {

  /**
   * Saves a descriptor as a new blob object and gives its id. saveBlobs does the same for a list.
   */
  String saveBlob(BlobDescriptor descriptor);

  List<String> saveBlobs(List<BlobDescriptor> descriptors);

  BlobData fetchData(String key);

  List<BlobData> fetchDataList(List<String> keys);

}
