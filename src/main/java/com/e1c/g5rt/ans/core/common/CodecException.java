/*
 * Checked wrapper that carries the underlying exception as its cause.
 */
package com.e1c.g5rt.ans.core.common;

public class CodecException extends Exception {

  public CodecException(Exception ex) {
    super(ex);
  }
}
