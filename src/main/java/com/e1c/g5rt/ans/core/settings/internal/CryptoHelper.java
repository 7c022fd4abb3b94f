/*
 * Static helpers that encrypt and decrypt strings with an AES codec built from a fixed Base64 key,
 * building a new codec on every call; each codec failure is rethrown as an unchecked
 * RuntimeException.
 */
package com.e1c.g5rt.ans.core.settings.internal;

import com.e1c.g5rt.ans.core.common.AesCodec;
import com.e1c.g5rt.ans.core.common.CodecException;
import com.e1c.g5rt.ans.core.common.SecureCodec;

public final class CryptoHelper {
    private static final String KEY_NAME = "eQ8VYTRJKNERJbE8vIrNMw==";

    public static String encrypt(String value) {
        try {
            return getCipher().encrypt(value);
        } catch (CodecException e) {
            throw new RuntimeException(e);
        }
    }
    public static String decrypt(String value) {
        try {
            // The decrypted result is cast to String, so a codec that returns another type fails
            // with ClassCastException.
            return (String) getCipher().decrypt(value);
        } catch (CodecException e) {
            throw new RuntimeException(e);
        }
    }

    private static SecureCodec getCipher() {
        try {
            return AesCodec.fromBase64Key(KEY_NAME);
        } catch (CodecException e) {
            throw new RuntimeException(e);
        }
    }
}
