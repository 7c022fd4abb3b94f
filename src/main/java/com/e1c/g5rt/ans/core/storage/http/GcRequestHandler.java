/*
 * Serves the HTTP path gc. A POST runs an immediate collection through the injected VersionHolder
 * and answers with status 200. Any other method gets a method-not-allowed error that lists POST.
 * canProcess requires the path to be exactly the single segment gc, so a longer path such as gc/x
 * is left for other handlers.
 */
package com.e1c.g5rt.ans.core.storage.http;

import com.e1c.g5.rt.http.HttpMethod;
import com.e1c.g5.rt.http.ResourcePath;
import com.e1c.g5.rt.http.errors.MethodNotAllowedException;
import com.e1c.g5rt.ans.core.runtime.api.HttpRequestHandler;
import com.e1c.g5rt.ans.core.storage.api.VersionHolder;
import com.e1c.g5rt.appengine.core.http.espi.HttpExchange;

import java.util.Arrays;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GcRequestHandler implements HttpRequestHandler
{
    private static final Logger LOGGER = LoggerFactory.getLogger(GcRequestHandler.class);
    private static final ResourcePath GC_PATH = ResourcePath.parse("gc");
    private final VersionHolder storage;

    @Inject
    public GcRequestHandler(VersionHolder storage)
    {
        this.storage = storage;
    }

    @Override
    public boolean canProcess(HttpExchange exchange)
    {
        return exchange.getPath().startsWith(GC_PATH) && exchange.getPath().size() == 1;
    }

    @Override
    public void processRequest(HttpExchange exchange)
    {
        LOGGER.info("Handle request: {}.", exchange.getPath());
        if (exchange.getMethod().equals(HttpMethod.POST))
        {
            collectGarbage(exchange);
        } else
        {
            throw new MethodNotAllowedException(Arrays.asList(HttpMethod.POST));
        }
    }

    private void collectGarbage(HttpExchange exchange)
    {
        // collectNow runs before the status is set, so the 200 is written only after collection
        // returns. If collection throws, the 200 is never set.
        storage.collectNow();
        exchange.getResponse().setStatusCode(200);
    }
}
