// Stand-in for the host's HTTP 404 error.
package com.e1c.g5.rt.http.errors;

public class ResourceNotFoundException extends HttpErrorException {
    public ResourceNotFoundException() {
        this(null);
    }

    public ResourceNotFoundException(String message) {
        super(404, message);
    }
}
