// Stand-in for the host's unchecked exception that carries an HTTP error status.
package com.e1c.g5.rt.http.errors;

public class HttpErrorException extends RuntimeException {
    private final int status;

    public HttpErrorException(int status, String message) {
        this(status, message, null);
    }

    /** Without a message the status stands for it, so every error has a text to answer with. */
    public HttpErrorException(int status, String message, Throwable cause) {
        super(message == null ? "HTTP " + status : message, cause);
        this.status = status;
    }

    public int status() {
        return status;
    }
}
