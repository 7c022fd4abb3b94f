// Stand-in implementation of the host's IHttpClient over java.net.http.HttpClient.
package com.e1c.g5rt.appliedobjects.httpclient.api;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.threeten.bp.Duration;

/** Windows integrated authentication is not available in the JDK client; requests asking for it go without it. */
public class JdkHttpClient implements IHttpClient {
    // The JDK fixes the connect timeout per client, so one client is kept per timeout value.
    private static final Map<Duration, HttpClient> CLIENTS = new ConcurrentHashMap<>();

    private final Duration connectionTimeout;
    private final Duration requestTimeout;

    public JdkHttpClient() {
        this(Duration.ZERO, Duration.ZERO);
    }

    private JdkHttpClient(Duration connectionTimeout, Duration requestTimeout) {
        this.connectionTimeout = connectionTimeout;
        this.requestTimeout = requestTimeout;
    }

    @Override
    public IHttpClient withConnectionTimeout(Duration timeout) {
        return new JdkHttpClient(timeout, requestTimeout);
    }

    @Override
    public IHttpClient withRequestTimeout(Duration timeout) {
        return new JdkHttpClient(connectionTimeout, timeout);
    }

    @Override
    public IHttpRequest createRequest(String method, String url) {
        return new Request(method, URI.create(URI.create(url).toASCIIString()));
    }

    private static java.time.Duration toJdk(Duration d) {
        return java.time.Duration.ofSeconds(d.getSeconds(), d.getNano());
    }

    private class Request implements IHttpRequest {
        private final HttpRequest.Builder builder;
        private final String method;
        private String content;

        Request(String method, URI uri) {
            this.builder = HttpRequest.newBuilder(uri);
            this.method = method;
        }

        @Override
        public IHttpRequest addHeader(String name, String value) {
            builder.header(name, value);
            return this;
        }

        @Override
        public IHttpRequest setContent(String content) {
            this.content = content;
            return this;
        }

        @Override
        public IHttpRequest setAuthentication(HttpWindowsAutomaticAuth authentication) {
            return this;
        }

        @Override
        public ICloseableHttpResponse execute() {
            builder.method(method, content == null ? HttpRequest.BodyPublishers.noBody()
                    : HttpRequest.BodyPublishers.ofString(content, StandardCharsets.UTF_8));
            if (!requestTimeout.isZero()) {
                builder.timeout(toJdk(requestTimeout));
            }
            HttpClient client = CLIENTS.computeIfAbsent(connectionTimeout, t -> {
                HttpClient.Builder b = HttpClient.newBuilder();
                if (!t.isZero()) {
                    b.connectTimeout(toJdk(t));
                }
                return b.build();
            });
            try {
                return new Response(client.send(builder.build(), HttpResponse.BodyHandlers.ofInputStream()));
            } catch (HttpTimeoutException e) {
                throw new HttpClientException(e instanceof HttpConnectTimeoutException
                        ? HttpClientException.Reason.IO_ERROR : HttpClientException.Reason.REQUEST_TIMEOUT, e);
            } catch (IOException e) {
                throw new HttpClientException(HttpClientException.Reason.IO_ERROR, e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new HttpClientException(HttpClientException.Reason.IO_ERROR, e);
            }
        }
    }

    private static class Response implements ICloseableHttpResponse {
        private final HttpResponse<InputStream> response;
        private String text;

        Response(HttpResponse<InputStream> response) {
            this.response = response;
        }

        @Override
        public int getStatusCode() {
            return response.statusCode();
        }

        /** The JDK client does not expose the reason phrase. */
        @Override
        public String getReason() {
            return "";
        }

        @Override
        public List<String> getAllHeaders(String name) {
            return response.headers().allValues(name);
        }

        @Override
        public InputStream getBodyStream() {
            return response.body();
        }

        /** Read once and kept, so later calls give the same text. */
        @Override
        public String readBodyAsString() {
            try {
                if (text == null) {
                    text = new String(response.body().readAllBytes(), StandardCharsets.UTF_8);
                }
                return text;
            } catch (IOException e) {
                throw new HttpClientException(HttpClientException.Reason.IO_ERROR, e);
            }
        }

        @Override
        public void close() {
            try {
                response.body().close();
            } catch (IOException e) {
                throw new HttpClientException(HttpClientException.Reason.IO_ERROR, e);
            }
        }
    }
}
