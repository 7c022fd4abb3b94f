// Stand-in for the host's response of an outgoing HTTP request; closing releases its body.
package com.e1c.g5rt.appliedobjects.httpclient.api;

import java.io.InputStream;
import java.util.List;

public interface ICloseableHttpResponse extends AutoCloseable {
    int getStatusCode();

    String getReason();

    /** All values of the response header, or an empty list. */
    List<String> getAllHeaders(String name);

    InputStream getBodyStream();

    /** Reads the whole body; a read failure is thrown as HttpClientException. */
    String readBodyAsString();

    @Override
    void close();
}
