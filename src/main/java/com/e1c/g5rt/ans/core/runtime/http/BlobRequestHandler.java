/*
 * Handles blob upload and download under the blob path for sessions in admin mode. handle logs the
 * request, authenticates it and requires admin mode; then dispatch routes a single-segment path by
 * method. GET streams a stored blob back by its id query parameter, and POST stores the request
 * body up to MAX_BLOB_SIZE and returns the new object id as plain text. Errors are mapped in one
 * place: UnauthorizedException clears the session and gives 401, other HttpErrorException pass
 * through, and anything else becomes 500 with the message as the body.
 */
package com.e1c.g5rt.ans.core.runtime.http;

import com.e1c.g5.rt.http.ContentType;
import com.e1c.g5.rt.http.HttpMethod;
import com.e1c.g5.rt.http.ResourcePath;
import com.e1c.g5.rt.http.errors.BadRequestException;
import com.e1c.g5.rt.http.errors.HttpErrorException;
import com.e1c.g5.rt.http.errors.InternalServerErrorException;
import com.e1c.g5.rt.http.errors.MethodNotAllowedException;
import com.e1c.g5.rt.http.errors.ResourceNotFoundException;
import com.e1c.g5.rt.http.errors.UnauthorizedException;
import com.e1c.g5rt.ans.core.auth.api.AllowedUsersService;
import com.e1c.g5rt.ans.core.auth.api.AuthManager;
import com.e1c.g5rt.ans.core.blobStorage.api.BlobData;
import com.e1c.g5rt.ans.core.blobStorage.api.BlobDescriptor;
import com.e1c.g5rt.ans.core.blobStorage.api.BlobUrlService;
import com.e1c.g5rt.ans.core.common.utils.FileNameUtils;
import com.e1c.g5rt.appengine.ans.runtime.spi.AnalyticsService;
import com.e1c.g5rt.appengine.core.http.espi.HttpExchange;
import com.e1c.g5rt.appengine.core.http.espi.IServerHttpResponse;
import com.e1c.g5rt.utils.common.io.IOUtils;
import com.google.common.base.Charsets;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BlobRequestHandler implements AnalyticsService {

    private static final Logger LOG = LoggerFactory.getLogger(BlobRequestHandler.class);

    private static final ResourcePath BLOB_PATH = ResourcePath.parse("blob");

    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes. An upload whose declared Content-Length exceeds this is
     * refused with 413 before its body is read.
     */
    private static final int MAX_BLOB_SIZE = 5 * 1024 * 1024; // 5Mb

    private final AllowedUsersService authService;
    
    /**
     * Queried only after authenticate, for the admin-mode check and for the session user id stored
     * with each upload.
     */
    private final AuthManager authContext;

    private final BlobUrlService blobService;

    @Inject
    public BlobRequestHandler(
            AllowedUsersService authService,
            AuthManager authContext,
            BlobUrlService blobService) {
        this.authService = authService;
        this.authContext = authContext;
        this.blobService = blobService;
    }

    @Override
    public boolean matches(HttpExchange exchange) {
        return exchange.path().startsWith(BLOB_PATH);
    }

    @Override
    public void handle(HttpExchange exchange) {
        try {

            LOG.info("Handle api request {} {}", exchange.method().toString(), exchange.path().toString());

            // Runs first, so the admin check and the user id used in uploads are read only after
            // authentication has passed.
            authService.authenticate(exchange);

            LOG.info("Success auth {}", exchange.method().toString());

            // Only admin mode may use blob endpoints; others get 401 after the session is cleared.
            if (!authContext.isAdminMode()) {
                String s = String.format("No access to the resource: %s", exchange.path().toAbsolutePathString());
                // Thrown rather than answered directly, so the shared catch below clears the
                // session and sets 401.
                throw new UnauthorizedException(Collections.singletonList(s));
            }

            dispatch(exchange);
            
        } catch (UnauthorizedException ex) {
            authService.clearSession(exchange);
            exchange.response().setStatusCode(401);
        } catch (HttpErrorException ex) {
            throw ex;
        } catch (Exception ex) {
            LOG.error("Request Exception path: {}. Exception: {}", exchange.path(), ex);
            exchange.response().setStatusCode(500);
            exchange.response().setContentType(new ContentType("text/plain", StandardCharsets.UTF_8.name()));

            try {
                exchange.response().content().write((ex.getMessage() != null ? ex.getMessage() : ex.toString()).getBytes(Charsets.UTF_8));
            } catch (IOException ioException) {
                LOG.error("Error writing response", ioException);
                throw new InternalServerErrorException(ex.getMessage());
            }
        }
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        // Only the bare blob path is served; a deeper path such as blob/x has two segments and
        // gets ResourceNotFoundException.
        if(exchange.path().size() > 1) {
            throw new ResourceNotFoundException();
        }

        if (exchange.method().equals(HttpMethod.GET)) {
            downloadBlob(exchange);
            return;
        } 
        
        if (exchange.method().equals(HttpMethod.POST)) {
            uploadBlob(exchange);
            return;
        }

        // PUT, DELETE and any other method are refused, naming GET and POST as the allowed ones.
        throw new MethodNotAllowedException(Arrays.asList(HttpMethod.GET, HttpMethod.POST));
    }

    private void uploadBlob(HttpExchange exchange) throws IOException {
        // A missing or non-numeric Content-Length, or one above 2^32-1, throws and ends up as 500;
        // values above Integer.MAX_VALUE are refused with 413 like any other oversized length.
        int contentLength = Integer.parseUnsignedInt(exchange.headers().get("Content-Length"));

        // Worked numbers: a Content-Length of 6,000,000 is above 5,242,880 and gets 413, while
        // exactly 5,242,880 passes.
        if (Integer.compareUnsigned(contentLength, MAX_BLOB_SIZE) > 0) {
            // toUnsignedLong prints the length as the client sent it, not as a negative int.
            String s = String.format("Blob content length: %d, maximum length: %d", Integer.toUnsignedLong(contentLength), MAX_BLOB_SIZE);
            LOG.error(s);
            throw new HttpErrorException(413, s);
        }

        InputStream stream = exchange.content();
        // The stored blob keeps the type from the request's Content-Type.
        String contentType = exchange.contentType().getType();

        String filename = exchange.headers().get("Blob-File-Name");
        // The file name header is required; without it the upload is refused with
        // BadRequestException before anything is stored.
        if (filename == null) {
            String message = "Blob-File-Name http header is missing";
            LOG.error(message);
            throw new BadRequestException(message);
        }

        // Only the sanitized form of the header value is stored as the blob name.
        String name = FileNameUtils.sanitize(filename);

        // The declared Content-Length is passed along with the stream, so the blob size comes from
        // the header and not from counting bytes here.
        BlobData blobData = BlobData.fromStream(stream, contentLength, contentType);

        // The blob is tied to the current session's user id, and the returned object id is the response
        // body.
        String objectId = blobService.saveBlob(new BlobDescriptor(blobData, name, authContext.getSessionInfo().userId));

        IServerHttpResponse response = exchange.response();
        response.setContentType(new ContentType("text/plain", StandardCharsets.UTF_8.name()));
        response.content().write(objectId.getBytes());
    }

    private void downloadBlob(HttpExchange exchange) {
        String blobId = exchange.parameters().get("id");

        BlobData blobData = blobService.fetchData(blobId);

        // A null result from fetchData means no blob exists under that id, and the request gets
        // 404.
        if (blobData == null) {
            String message = String.format("Blob with id %s not found", blobId);
            LOG.error(message);
            throw new HttpErrorException(404, message);
        }

        IServerHttpResponse response = exchange.response();

        response.setContentType(new ContentType(blobData.getContentType()));
        // Content type, length and a private cache lifetime are set from the stored blob before
        // any body bytes are copied.
        response.headers().set("Content-Length", blobData.getContentLength());
        response.headers().set("Cache-Control", "max-age=31536000, private");

        // Streams the stored data into the response body.
        IOUtils.copy(blobData.openStream(), response.content());
    }

}
