// Stand-in for the host's HTTP service contract: the host runs the first service that matches a request.
package com.e1c.g5rt.appengine.ans.runtime.spi;

import com.e1c.g5rt.appengine.core.http.espi.HttpExchange;

public interface AnalyticsService {
    void handle(HttpExchange exchange);

    boolean matches(HttpExchange exchange);
}
