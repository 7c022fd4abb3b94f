// Stand-in for the host's response cookie; toString() renders the Set-Cookie header value.
package com.e1c.g5.rt.http;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.threeten.bp.Instant;

public final class Cookie {
    private final String name;
    private final String value;
    private String path;
    private Instant expires;
    private boolean secure;
    private boolean httpOnly;

    public Cookie(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public Cookie setPath(String path) {
        this.path = path;
        return this;
    }

    public Cookie expiresAt(Instant expires) {
        this.expires = expires;
        return this;
    }

    public Cookie setSecure() {
        this.secure = true;
        return this;
    }

    public Cookie setHttpOnly() {
        this.httpOnly = true;
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name).append('=').append(value);
        if (path != null) {
            sb.append("; Path=").append(path);
        }
        if (expires != null) {
            ZonedDateTime at = java.time.Instant.ofEpochSecond(expires.getEpochSecond()).atZone(ZoneOffset.UTC);
            sb.append("; Expires=").append(DateTimeFormatter.RFC_1123_DATE_TIME.format(at));
        }
        if (secure) {
            sb.append("; Secure");
        }
        if (httpOnly) {
            sb.append("; HttpOnly");
        }
        return sb.toString();
    }
}
