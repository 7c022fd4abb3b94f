// Stand-in for the host's blob id: a random UUID, as 16 bytes or as its text form.
package com.e1c.g5rt.blobstorage.api;

import java.nio.ByteBuffer;
import java.util.UUID;

public final class BlobId {
    private final UUID uuid;

    private BlobId(UUID uuid) {
        this.uuid = uuid;
    }

    public static BlobId createNew() {
        return new BlobId(UUID.randomUUID());
    }

    public static BlobId fromString(String id) {
        return new BlobId(UUID.fromString(id));
    }

    public static BlobId fromBytes(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        return new BlobId(new UUID(buffer.getLong(), buffer.getLong()));
    }

    public byte[] getBytes() {
        return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
            .putLong(uuid.getLeastSignificantBits()).array();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlobId && uuid.equals(((BlobId) o).uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return uuid.toString();
    }
}
