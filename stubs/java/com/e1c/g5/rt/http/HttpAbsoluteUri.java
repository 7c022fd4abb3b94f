// Stand-in for the host's absolute http(s) URI value.
package com.e1c.g5.rt.http;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

public final class HttpAbsoluteUri {
    private final URI uri;

    private HttpAbsoluteUri(URI uri) {
        this.uri = uri;
    }

    /** Throws IllegalArgumentException unless the string is an absolute http or https URI. */
    public static HttpAbsoluteUri fromUriString(String uriString) {
        URI uri;
        try {
            uri = new URI(uriString);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        if (!uri.isAbsolute() || uri.getHost() == null) {
            throw new IllegalArgumentException("Not an absolute URI: " + uriString);
        }
        Scheme.valueOf(uri.getScheme().toUpperCase(Locale.ROOT));
        return new HttpAbsoluteUri(uri);
    }

    public Scheme scheme() {
        return Scheme.valueOf(uri.getScheme().toUpperCase(Locale.ROOT));
    }

    public ResourcePath resourcePath() {
        return ResourcePath.parse(uri.getPath() == null ? "" : uri.getPath());
    }

    /** The URI with non-ASCII characters percent-encoded. */
    public String toEncodedString() {
        return uri.toASCIIString();
    }

    @Override
    public String toString() {
        return uri.toString();
    }
}
