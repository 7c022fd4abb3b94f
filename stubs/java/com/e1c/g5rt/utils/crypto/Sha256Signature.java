// Stand-in for the host's SHA-256 digest value.
package com.e1c.g5rt.utils.crypto;

import com.e1c.g5rt.bytes.ByteString;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public final class Sha256Signature {
    private final byte[] bytes;

    private Sha256Signature(byte[] bytes) {
        this.bytes = bytes;
    }

    public static Sha256Signature calculate(ByteString data) {
        try {
            return new Sha256Signature(MessageDigest.getInstance("SHA-256").digest(data.toByteArray()));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Sha256Signature && Arrays.equals(bytes, ((Sha256Signature) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
