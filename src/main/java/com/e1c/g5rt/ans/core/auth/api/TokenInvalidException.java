/*
 * Unchecked error with a fixed message, raised when token verification fails.
 */
package com.e1c.g5rt.ans.core.auth.api;

public class TokenInvalidException extends RuntimeException {

  public TokenInvalidException() {
    super("Token is invalid");
  }
}
