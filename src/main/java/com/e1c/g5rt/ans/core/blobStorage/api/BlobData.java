/*
 * Holds a blob's content fully in memory as a byte array with its declared length and content
 * type, built from an IBlob, a data URI, UTF-8 text or a stream through static factories that all
 * end in the single constructor.
 */
package com.e1c.g5rt.ans.core.blobStorage.api;

import com.e1c.g5rt.ans.core.utils.DataUrls;
import com.e1c.g5rt.blobstorage.api.IBlob;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Обертка над BLOB для удобной работы. На самом деле это просто массив байт.
 */
public class BlobData {

  private final byte[] bytes;
  private final long contentLength;
  private final String contentType;

  /**
   * У нас много методов создания, но создаем только так.
   */
  public BlobData(byte[] bytes, long contentLength, String contentType) {
    this.bytes = bytes;
    this.contentLength = contentLength;
    this.contentType = contentType;
  }

  /**
   * An IOException from reading or closing the blob stream yields null rather than an exception,
   * so callers must check for null.
   */
  public static BlobData fromBlob(IBlob blob) {
    try (InputStream stream = blob.readContent()) {
      return fromStream(stream, blob.contentLength(), blob.contentType());
    } catch (IOException e) {
      return null;
    }
  }

  public static BlobData fromDataUri(String uri) {
    var dataUri = DataUrls.parse(uri);
    var bytes = dataUri.getBytes();
    return new BlobData(bytes, bytes.length, dataUri.getContentType());
  }

  public static BlobData fromText(String text, String textContentType) {
    // contentLength is the UTF-8 byte count, not the character count: "é" gives 2.
    var bytes = text.getBytes(StandardCharsets.UTF_8);
    return new BlobData(bytes, bytes.length, textContentType);
  }

  public static BlobData fromStream(InputStream stream, long length, String contentType) {
    try {
      // contentLength keeps the requested length even when the stream ends early and readNBytes
      // returns fewer bytes.
      return new BlobData(stream.readNBytes((int) length), length, contentType);
    } catch (IOException e) {
      return null;
    }
  }

  public InputStream openStream() {
    return new ByteArrayInputStream(bytes);
  }

  /**
   * The internal array itself is returned, so writes to it change this BlobData and every stream
   * opened later.
   */
  public byte[] getBytes() {
    return bytes;
  }

  public long getContentLength() {
    return contentLength;
  }

  public String getContentType() {
    return contentType;
  }

}
