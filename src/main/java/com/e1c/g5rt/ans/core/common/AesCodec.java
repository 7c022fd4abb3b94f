/*
 * Encrypts values into Base64 text and back with one AES key. On the way out, DataUtils turns the
 * value into bytes, the Cipher encrypts them, and the result is Base64-encoded; decrypt runs the
 * same steps in reverse order. Instances come only from fromBase64Key, which pairs the decoded key
 * with a Cipher. generateKey makes a fresh key in the same Base64 form that fromBase64Key reads.
 * Checked crypto and I/O failures are wrapped in CodecException.
 */
package com.e1c.g5rt.ans.core.common;

import com.e1c.g5rt.ans.core.utils.DataUtils;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AesCodec implements SecureCodec {

  private static final int KEY_SIZE = 128;
  private static final String ALGORITHM = "AES";
  private Cipher cipher;
  private Key key;

  public static AesCodec fromBase64Key(String base64Key) throws CodecException {
    try {
      // Malformed Base64 raises IllegalArgumentException, which this catch does not wrap; a key of
      // unusable length only fails later, when init throws InvalidKeyException.
      byte[] bytes = Base64.getDecoder().decode(base64Key);
      Key key = new SecretKeySpec(bytes, ALGORITHM);
      Cipher cipher = Cipher.getInstance(ALGORITHM);
      return new AesCodec(key, cipher);
    } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
      throw new CodecException(e);
    }
  }

  public static String generateKey() {
    try {
      KeyGenerator keyGenerator = KeyGenerator.getInstance(ALGORITHM);
      // 128 bits gives 16 key bytes, which encode to 24 Base64 characters.
      keyGenerator.init(KEY_SIZE);
      byte[] encoded = keyGenerator.generateKey().getEncoded();
      return Base64.getEncoder().encodeToString(encoded);
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e);
    }
  }

  private AesCodec(Key key, Cipher cipher) {
    this.key = key;
    this.cipher = cipher;
  }

  @Override
  public <T> String encrypt(T value) throws CodecException {
    try {
      // init runs before every doFinal because this one Cipher object serves both encrypt and
      // decrypt, switching mode on each call.
      cipher.init(Cipher.ENCRYPT_MODE, this.key);
      byte[] bytes = DataUtils.serialize(value);
      byte[] encrypted = cipher.doFinal(bytes);
      return Base64.getEncoder().encodeToString(encrypted);
    } catch (InvalidKeyException | IllegalBlockSizeException | BadPaddingException | IOException e) {
      throw new CodecException(e);
    }
  }

  @Override
  public <T> T decrypt(String encoded) throws CodecException {
    try {
      byte[] bytes = Base64.getDecoder().decode(encoded);
      cipher.init(Cipher.DECRYPT_MODE, this.key);
      return DataUtils.deserialize(cipher.doFinal(bytes));
    } catch (InvalidKeyException | IllegalBlockSizeException | IOException | ClassNotFoundException | BadPaddingException e) {
      throw new CodecException(e);
    }
  }
}
