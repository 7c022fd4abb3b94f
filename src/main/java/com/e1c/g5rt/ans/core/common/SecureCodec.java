package com.e1c.g5rt.ans.core.common;

/**
 * Turns arbitrary values into encrypted strings and back. decrypt expects text produced by encrypt
 * on an equally configured codec.
 */
public interface SecureCodec {

  /**
   * Encrypts the given value into a string representation.
   *
   * @param value value to be encrypted
   * @param <T> type of the value
   * @return a string representation of the encrypted value
   * @throws CodecException if an error occurs during encryption
   */
  <T> String encrypt(T value) throws CodecException;

  /**
   * Decrypts the given string into a value of the specified type.
   *
   * @param value string representation of the encrypted value
   * @param <T> type of the value to decrypt to
   * @return the decrypted value
   * @throws CodecException if an error occurs during decryption
   */
  <T> T decrypt(String value) throws CodecException;
}
