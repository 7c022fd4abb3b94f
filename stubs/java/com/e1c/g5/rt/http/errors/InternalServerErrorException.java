// Stand-in for the host's HTTP 500 error.
package com.e1c.g5.rt.http.errors;

public class InternalServerErrorException extends HttpErrorException {
    public InternalServerErrorException(String message) {
        super(500, message);
    }

    public InternalServerErrorException(Throwable cause) {
        super(500, cause == null ? null : cause.toString(), cause);
    }
}
