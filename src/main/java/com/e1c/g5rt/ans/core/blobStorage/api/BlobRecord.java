/*
 * Base for imported blob objects that reads id, signature, content type, length, client-upload
 * flag and properties from a BlobHeader, and fixes upload and expiration instants once at
 * construction.
 */
package com.e1c.g5rt.ans.core.blobStorage.api;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.blobstorage.api.BlobId;
import com.e1c.g5rt.blobstorage.api.BlobProperties;
import com.e1c.g5rt.blobstorage.api.IImportObject;
import com.e1c.g5rt.blobstorage.serialization.BlobHeader;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.utils.common.time.ITimeService;

import org.threeten.bp.Instant;

/**
 * Imported blob object implementation.
 * 
 */
abstract class BlobRecord implements IImportObject {
  private final BlobId blobId;
  private final Instant uploadTime;
  @Nullable
  private final Instant expirationTime;
  private final BlobHeader header;

  BlobRecord(BlobHeader header, ITimeService timeService) {
    this.blobId = BlobId.fromBytes(header.getId());
    this.header = header;
    // Header epochs of zero or below count as unknown and take the construction time from
    // timeService; e.g. 1500 gives 1.5 seconds after the epoch, 0 gives now().
    this.uploadTime = header.getUploadTimeEpoch() > 0
        ? Instant.ofEpochMilli(header.getUploadTimeEpoch())
        : timeService.now();
    // A null header expiration stays null, meaning none was recorded, and expirationTime() returns
    // it as is.
    this.expirationTime = header.getExpirationTimeEpoch() == null ? null
        : Instant.ofEpochMilli(header.getExpirationTimeEpoch());
  }

  @Override
  public com.e1c.g5rt.blobstorage.api.BlobId getId() {
    return blobId;
  }

  public ByteString getSignature() {
    return this.header.getSignature();
  }

  public String getContentType() {
    return this.header.getContentType();
  }

  public long getContentLength() {
    return this.header.getContentLength();
  }

  public boolean isUploadedFromClient() {
    return this.header.isUploadedFromClient();
  }

  public Instant getUploadTime() {
    return this.uploadTime;
  }

  @Nullable
  public BlobProperties getProperties() {
    return this.header.getProperties();
  }

  @Nullable
  public Instant expirationTime() {
    return this.expirationTime;
  }
}
