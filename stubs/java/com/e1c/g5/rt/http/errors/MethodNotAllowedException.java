// Stand-in for the host's HTTP 405 error, naming the allowed methods.
package com.e1c.g5.rt.http.errors;

import java.util.Arrays;
import java.util.Collection;

import com.e1c.g5.rt.http.HttpMethod;

public class MethodNotAllowedException extends HttpErrorException {
    public MethodNotAllowedException(HttpMethod... allowed) {
        this(Arrays.asList(allowed));
    }

    public MethodNotAllowedException(Collection<HttpMethod> allowed) {
        super(405, "Method not allowed; allowed: " + allowed);
    }
}
