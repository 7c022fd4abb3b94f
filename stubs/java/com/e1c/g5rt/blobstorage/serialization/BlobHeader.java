// Stand-in for the host's header of a stored blob.
package com.e1c.g5rt.blobstorage.serialization;

import com.e1c.g5rt.blobstorage.api.BlobProperties;
import com.e1c.g5rt.bytes.ByteString;

public final class BlobHeader {
    private final byte[] id;
    private final ByteString signature;
    private final long contentLength;
    private final String contentType;
    private final boolean uploadedFromClient;
    private final long uploadTimeEpoch;
    private final Long expirationTimeEpoch;
    private final BlobProperties properties;

    /** The sixth argument is a host flag that nothing here reads. */
    public BlobHeader(byte[] id, byte[] signature, long contentLength, String contentType,
            boolean uploadedFromClient, boolean unused, long uploadTimeEpoch, Long expirationTimeEpoch,
            BlobProperties properties) {
        this.id = id;
        this.signature = ByteString.copyFrom(signature);
        this.contentLength = contentLength;
        this.contentType = contentType;
        this.uploadedFromClient = uploadedFromClient;
        this.uploadTimeEpoch = uploadTimeEpoch;
        this.expirationTimeEpoch = expirationTimeEpoch;
        this.properties = properties;
    }

    public byte[] getId() {
        return id;
    }

    public ByteString getSignature() {
        return signature;
    }

    public long getContentLength() {
        return contentLength;
    }

    public String getContentType() {
        return contentType;
    }

    public boolean isUploadedFromClient() {
        return uploadedFromClient;
    }

    public long getUploadTimeEpoch() {
        return uploadTimeEpoch;
    }

    public Long getExpirationTimeEpoch() {
        return expirationTimeEpoch;
    }

    public BlobProperties getProperties() {
        return properties;
    }
}
