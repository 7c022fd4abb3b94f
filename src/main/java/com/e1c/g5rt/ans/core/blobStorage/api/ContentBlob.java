/*
 * Blob record whose full content sits in memory beside the header data inherited from BlobRecord.
 */
package com.e1c.g5rt.ans.core.blobStorage.api;

import com.e1c.g5rt.blobstorage.serialization.BlobHeader;
import com.e1c.g5rt.utils.common.G5Preconditions;
import com.e1c.g5rt.utils.common.time.ITimeService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Simple blob stored in memory.
 *
 */
public final class ContentBlob extends BlobRecord {
  private final byte[] content;

  /**
   * Constructor
   *
   * @param content - blob content.
   */
  public ContentBlob(byte[] content, BlobHeader header, ITimeService timeService) {
    super(header, timeService);
    this.content = G5Preconditions.checkArgumentNotNull(content);
  }

  public boolean hasContent() {
    return this.content != null;

  }

  public InputStream asInputStream() {
    // Each call wraps the same array in a new stream, so the content can be read any number of
    // times.
    return new ByteArrayInputStream(this.content);
  }
}
