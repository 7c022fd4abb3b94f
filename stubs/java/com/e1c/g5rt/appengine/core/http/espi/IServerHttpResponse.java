// Stand-in for the host's server response: captured in memory so a host can copy it to the socket.
package com.e1c.g5rt.appengine.core.http.espi;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import com.e1c.g5.rt.http.ContentType;
import com.e1c.g5.rt.http.Cookie;

public class IServerHttpResponse {
    private final NameValueMap headers = new NameValueMap(true);
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private int statusCode = 200;
    private ContentType contentType;

    public IServerHttpResponse setStatusCode(int statusCode) {
        this.statusCode = statusCode;
        return this;
    }

    public IServerHttpResponse setContentType(ContentType contentType) {
        this.contentType = contentType;
        return this;
    }

    public NameValueMap headers() {
        return headers;
    }

    public void addCookie(Cookie cookie) {
        headers.add("Set-Cookie", cookie);
    }

    public OutputStream content() {
        return body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /** Null when the handler set none. */
    public ContentType getContentType() {
        return contentType;
    }

    public byte[] getBody() {
        return body.toByteArray();
    }
}
