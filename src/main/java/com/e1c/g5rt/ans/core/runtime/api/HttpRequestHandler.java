/*
 * Contract for an HTTP exchange handler: an acceptance test, the processing call, and a blocking
 * flag defaulting to false.
 */
package com.e1c.g5rt.ans.core.runtime.api;

import com.e1c.g5rt.appengine.core.http.espi.HttpExchange;

public interface HttpRequestHandler {

    void processRequest(HttpExchange exchange);

    boolean canProcess(HttpExchange exchange);

    default boolean isBlocking() {
        return false;
    }
}
