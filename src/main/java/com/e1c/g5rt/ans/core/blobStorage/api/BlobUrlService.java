package com.e1c.g5rt.ans.core.blobStorage.api;

import java.util.List;

public interface BlobUrlService {

  /**
   * Gives a URL for a descriptor. getUrls does the same for a list.
   */
  String getUrl(BlobDescriptor descriptor);

  List<String> getUrls(List<BlobDescriptor> descriptors);

  BlobData fetchData(String key);

  List<BlobData> fetchDataList(List<String> keys);

}
