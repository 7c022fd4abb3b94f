// Stand-in for the host's outgoing HTTP client; JdkHttpClient is the working implementation.
package com.e1c.g5rt.appliedobjects.httpclient.api;

import org.threeten.bp.Duration;

public interface IHttpClient {
    /** A client with the given connect timeout; zero means no timeout. */
    IHttpClient withConnectionTimeout(Duration timeout);

    /** A client with the given timeout for waiting on the response; zero means no timeout. */
    IHttpClient withRequestTimeout(Duration timeout);

    IHttpRequest createRequest(String method, String url);
}
