// Stand-in for the host's HTTP exchange: one request (path relative to the service prefix) and its in-memory response.
package com.e1c.g5rt.appengine.core.http.espi;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import com.e1c.g5.rt.http.ContentType;
import com.e1c.g5.rt.http.HttpAbsoluteUri;
import com.e1c.g5.rt.http.HttpMethod;
import com.e1c.g5.rt.http.IQueryOptions;
import com.e1c.g5.rt.http.ResourcePath;

/** The project calls most members in two forms (getPath()/path() etc.); both are declared. */
public class HttpExchange {
    private final HttpMethod method;
    private final ResourcePath path;
    private final NameValueMap parameters;
    private final NameValueMap headers = new NameValueMap(true);
    private final NameValueMap cookies;
    private final InputStream body;
    private final HttpAbsoluteUri serviceUrl;
    private final IServerHttpResponse response = new IServerHttpResponse();

    /**
     * @param path       decoded request path below the service prefix, e.g. "schema/query"
     * @param query      raw query string without "?", or null
     * @param serviceUrl absolute URL of the service prefix, e.g. "http://localhost:8080/ans"
     */
    public HttpExchange(HttpMethod method, String path, String query, Map<String, List<String>> headers,
            InputStream body, HttpAbsoluteUri serviceUrl) {
        this.method = method;
        this.path = ResourcePath.parse(path);
        this.parameters = NameValueMap.parseQuery(query);
        headers.forEach((name, values) -> values.forEach(value -> this.headers.add(name, value)));
        this.cookies = NameValueMap.parseCookies(this.headers.asMap().getOrDefault("Cookie", List.of()));
        this.body = body;
        this.serviceUrl = serviceUrl;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public HttpMethod method() {
        return method;
    }

    public ResourcePath getPath() {
        return path;
    }

    public ResourcePath path() {
        return path;
    }

    public IServerHttpResponse getResponse() {
        return response;
    }

    public IServerHttpResponse response() {
        return response;
    }

    public InputStream getBody() {
        return body;
    }

    public InputStream body() {
        return body;
    }

    public InputStream getInputStream() {
        return body;
    }

    public InputStream getRequestBody() {
        return body;
    }

    public InputStream content() {
        return body;
    }

    public IQueryOptions getParams() {
        return parameters;
    }

    public IQueryOptions getParameters() {
        return parameters;
    }

    public IQueryOptions parameters() {
        return parameters;
    }

    public IQueryOptions getQueryParameters() {
        return parameters;
    }

    public IQueryOptions getQueryOptions() {
        return parameters;
    }

    public NameValueMap getHeaders() {
        return headers;
    }

    public NameValueMap headers() {
        return headers;
    }

    public IQueryOptions cookies() {
        return cookies;
    }

    /** The media type of the Content-Type header (the plug-in reads no parameter); null when the request has none. */
    public ContentType getContentType() {
        String header = headers.get("Content-Type");
        return header == null ? null : new ContentType(header.split(";")[0].trim());
    }

    public ContentType contentType() {
        return getContentType();
    }

    /** The URL of the service prefix (its path is the servlet path, e.g. /ans). */
    public HttpAbsoluteUri servletUrl() {
        return serviceUrl;
    }

    public HttpAbsoluteUri baseUrl() {
        return serviceUrl;
    }

    /** The request URL without the query: the service URL followed by the request path. */
    public HttpAbsoluteUri requestUrl() {
        URI base = URI.create(serviceUrl.toString());
        String basePath = serviceUrl.resourcePath().size() == 0 ? "" : serviceUrl.resourcePath().toString();
        try {
            URI full = new URI(base.getScheme(), base.getAuthority(), basePath + path.toAbsolutePathString(), null, null);
            return HttpAbsoluteUri.fromUriString(full.toString());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public HttpAbsoluteUri request() {
        return requestUrl();
    }
}
