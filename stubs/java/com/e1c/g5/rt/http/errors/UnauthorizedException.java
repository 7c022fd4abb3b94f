// Stand-in for the host's HTTP 401 error; challenges() are the WWW-Authenticate values.
package com.e1c.g5.rt.http.errors;

import java.util.List;

public class UnauthorizedException extends HttpErrorException {
    private final List<String> challenges;

    public UnauthorizedException(List<String> challenges) {
        this(null, challenges);
    }

    public UnauthorizedException(String message, List<String> challenges) {
        super(401, message);
        this.challenges = challenges;
    }

    public List<String> challenges() {
        return challenges;
    }
}
