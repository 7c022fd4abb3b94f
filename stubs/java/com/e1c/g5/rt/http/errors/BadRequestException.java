// Stand-in for the host's HTTP 400 error.
package com.e1c.g5.rt.http.errors;

public class BadRequestException extends HttpErrorException {
    public BadRequestException() {
        this(null, null);
    }

    public BadRequestException(String message) {
        this(message, null);
    }

    public BadRequestException(Throwable cause) {
        this(cause == null ? null : cause.toString(), cause);
    }

    public BadRequestException(String message, Throwable cause) {
        super(400, message, cause);
    }
}
