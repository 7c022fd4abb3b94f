/*
 * Serves the blob HTTP endpoint: a GET streams a stored blob back, and a POST stores the request
 * body as a new blob and replies with its id as plain text. processRequest calls dispatch, which
 * picks the branch by method and turns an IOException into a RuntimeException; processRequest then
 * turns any RuntimeException into an InternalServerErrorException. Saving and lookup go through
 * the injected BlobUrlService, and the uploader's user id comes from the AuthManager session.
 */
package com.e1c.g5rt.ans.core.blobStorage.http;

import com.e1c.g5.rt.http.ContentType;
import com.e1c.g5.rt.http.HttpMethod;
import com.e1c.g5.rt.http.ResourcePath;
import com.e1c.g5.rt.http.errors.InternalServerErrorException;
import com.e1c.g5.rt.http.errors.MethodNotAllowedException;
import com.e1c.g5rt.ans.core.auth.api.AuthManager;
import com.e1c.g5rt.ans.core.blobStorage.api.BlobDescriptor;
import com.e1c.g5rt.ans.core.blobStorage.api.BlobData;
import com.e1c.g5rt.ans.core.blobStorage.api.BlobUrlService;
import com.e1c.g5rt.ans.core.common.utils.FileNameUtils;
import com.e1c.g5rt.ans.core.runtime.api.HttpRequestHandler;
import com.e1c.g5rt.appengine.core.http.espi.HttpExchange;
import com.e1c.g5rt.appengine.core.http.espi.IServerHttpResponse;
import com.e1c.g5rt.utils.common.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BlobHttpHandler implements HttpRequestHandler
{
    private static final Logger log = LoggerFactory.getLogger(BlobHttpHandler.class);
    /**
     * canProcess claims every request whose path starts with this prefix.
     */
    private static final ResourcePath blobPath = ResourcePath.parse("blob");

    private final AuthManager authProvider;
    private final BlobUrlService blobService;

    @Inject
    public BlobHttpHandler(
        AuthManager authProvider,
        BlobUrlService blobService)
    {
        this.authProvider = authProvider;
        this.blobService = blobService;
    }

    @Override
    public boolean canProcess(HttpExchange httpExchange)
    {
        return httpExchange.getPath().startsWith(blobPath);
    }

    @Override
    public void processRequest(HttpExchange httpExchange)
    {
        log.info("Handle request: {}.", httpExchange.getPath());
        try
        {
            dispatch(httpExchange);
        }
        catch (RuntimeException e)
        {
            // Every unchecked failure from dispatch reaches the client as an internal server
            // error, with the cause attached.
            throw new InternalServerErrorException(e);
        }
    }

    private void dispatch(HttpExchange httpExchange)
    {
        try
        {
            if (httpExchange.getMethod().equals(HttpMethod.GET))
            {
                sendBlob(httpExchange);
            }
            else if (httpExchange.getMethod().equals(HttpMethod.POST))
            {
                storeBlob(httpExchange);
            }
            else
            {
                throw new MethodNotAllowedException(Arrays.asList(HttpMethod.GET, HttpMethod.POST));
            }
        }
        catch (IOException e)
        {
            // Also catches an IOException that storeBlob rethrows unchecked, since the catch
            // matches the exception's runtime type.
            String msg = String.format("Process %s failed: ", httpExchange.getMethod());
            throw new RuntimeException(msg, e);
        }
    }

    @SuppressWarnings("PMD.AvoidCatchingThrowable")
    private void storeBlob(HttpExchange httpExchange)
    {
        try
        {
            // The header must be present and hold a decimal int; if it is missing or malformed,
            // parseInt throws and the request ends as a server error.
            int contentLength = Integer.parseInt(httpExchange.getHeaders().get("Content-Length"));
            InputStream body = httpExchange.getInputStream();
            String contentType = httpExchange.getContentType().getType();
            String fileName = FileNameUtils.decode(httpExchange.getHeaders().get("Blob-File-Name"));
            BlobData blobData = BlobData.fromStream(body, contentLength, contentType);
            // The new blob's owner is the current session's user, and saveBlob returns the id that
            // a later GET passes as its id parameter.
            String objectId = blobService.saveBlob(new BlobDescriptor(blobData, fileName, authProvider.getSessionInfo().userId));

            IServerHttpResponse res = httpExchange.getResponse();

            res.setContentType(new ContentType("text/plain", StandardCharsets.UTF_8.name()));
            // The response body is only the new id.
            res.content().write(objectId.getBytes());
        }
        catch (Throwable e)
        {
            // Rethrows the original exception unchanged, checked or not. RuntimeExceptions are
            // then wrapped in processRequest, and IOExceptions are wrapped in dispatch first.
            rethrowUnchecked(e);
        }
    }

    private void sendBlob(HttpExchange httpExchange) throws IOException
    {
        String id = httpExchange.getQueryParameters().get("id");

        BlobData data = blobService.fetchData(id);

        IServerHttpResponse res = httpExchange.getResponse();
        if (data == null)
        {
            // With the bound BlobServiceImpl, fetchData returns null when no object has this id or
            // when its binary is missing, and the reply is then an empty 404.
            res.setStatusCode(404);
        }
        else
        {
            res.setContentType(new ContentType(data.getContentType()));
            res.headers().set("Content-Length", data.getContentLength());
            // Lets the client, but not shared caches, keep the response for 31536000 seconds.
            res.headers().set("Cache-Control", "max-age=31536000, private");
            IOUtils.copy(data.openStream(), res.content());
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void rethrowUnchecked(Throwable e) throws T
    {
        // Because the cast is unchecked, nothing is checked at runtime, and T is inferred at the
        // call site so no throws clause is needed there.
        throw (T)e;
    }
}
