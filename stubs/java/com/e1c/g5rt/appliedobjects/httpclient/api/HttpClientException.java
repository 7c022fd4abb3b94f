// Stand-in for the host's unchecked failure of an outgoing HTTP request.
package com.e1c.g5rt.appliedobjects.httpclient.api;

public class HttpClientException extends RuntimeException {
    public enum Reason {
        REQUEST_TIMEOUT, IO_ERROR
    }

    private final Reason reason;

    public HttpClientException(Reason reason, Throwable cause) {
        super(reason + ": " + cause.getMessage(), cause);
        this.reason = reason;
    }

    public Reason getExceptionReason() {
        return reason;
    }
}
