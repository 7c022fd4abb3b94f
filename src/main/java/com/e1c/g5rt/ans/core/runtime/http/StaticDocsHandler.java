/*
 * Serves files from a local docs directory for GET requests whose first path segment is docs.
 * canProcess selects the request and processRequest refuses other methods. serveFile turns the
 * request path into a file path relative to the process working directory, refuses anything that
 * normalizes outside docs, reads the whole file and writes it with a content type derived from the
 * path. isBlocking returns true, which lets the dispatcher run this handler even when the auth
 * context is disabled.
 */
package com.e1c.g5rt.ans.core.runtime.http;

import com.e1c.g5.rt.http.ContentType;
import com.e1c.g5.rt.http.ContentTypes;
import com.e1c.g5.rt.http.HttpMethod;
import com.e1c.g5.rt.http.ResourcePath;
import com.e1c.g5.rt.http.errors.MethodNotAllowedException;
import com.e1c.g5.rt.http.errors.ResourceNotFoundException;
import com.e1c.g5rt.ans.core.runtime.api.HttpRequestHandler;
import com.e1c.g5rt.appengine.core.http.espi.HttpExchange;
import com.e1c.g5rt.appengine.core.http.espi.IServerHttpResponse;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.List;

import javax.inject.Inject;

public class StaticDocsHandler implements HttpRequestHandler {

  private static final String DOCS_PATH = "docs";
   
    @Inject
    public StaticDocsHandler() {}

    @Override
    public boolean isBlocking() {
    	return true;
    }

    @Override
	public void processRequest(HttpExchange exchange) {
		if (exchange.method().equals(HttpMethod.GET)) {
			serveFile(exchange);
		} else {
			throw new MethodNotAllowedException(List.of(HttpMethod.GET));
		}
	}

	private void serveFile(HttpExchange exchange) {
		// Dropping the leading slash makes the path relative, so /docs/a.html becomes docs/a.html.
		final String path = exchange.path().toString().substring(1); // cut "/"

		// only files inside the docs folder may be served
		if (!Paths.get(path).normalize().startsWith(DOCS_PATH)) {
			// Path.startsWith compares whole name elements after normalize. So docs/../x becomes x
			// and docsx/y does not count as inside docs, and both get not found.
			throw new ResourceNotFoundException();
		}

		// The file is read from disk on every request and loaded fully into memory by
		// readAllBytes.
		try (InputStream is = new FileInputStream(path)) {
			IServerHttpResponse response = exchange.response();
			try (OutputStream os = response.content()) {
				response.setContentType(new ContentType(
						ContentTypes.getContentType(ResourcePath.parse(path))));
				os.write(is.readAllBytes());
			}
		} catch (IOException e) {
			// Any I/O failure, including a missing file, leaves this handler as an unchecked
			// RuntimeException.
			throw new RuntimeException(e);
		}

	}
    
    @Override
    public boolean canProcess(HttpExchange exchange) {
        // The size check keeps get(0) from being called on an empty path.
        return exchange.path().size() > 0 && exchange.path().get(0).equals(DOCS_PATH);
    }

}
