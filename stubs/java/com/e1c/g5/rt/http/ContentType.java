// Stand-in for the host's content type value (media type plus optional charset).
package com.e1c.g5.rt.http;

public final class ContentType {
    private final String type;
    private final String charset;

    public ContentType(String type) {
        this(type, null);
    }

    public ContentType(String type, String charset) {
        this.type = type;
        this.charset = charset;
    }

    public String getType() {
        return type;
    }

    /** The Content-Type header value, e.g. "application/json; charset=UTF-8". */
    @Override
    public String toString() {
        return charset == null ? type : type + "; charset=" + charset;
    }
}
