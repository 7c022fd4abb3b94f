// Stand-in for the host's outgoing HTTP request.
package com.e1c.g5rt.appliedobjects.httpclient.api;

public interface IHttpRequest {
    IHttpRequest addHeader(String name, String value);

    /** The body, sent as UTF-8. */
    IHttpRequest setContent(String content);

    IHttpRequest setAuthentication(HttpWindowsAutomaticAuth authentication);

    /** Throws HttpClientException when no response arrives. */
    ICloseableHttpResponse execute();
}
