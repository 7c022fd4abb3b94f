/*
 * Serves requests under strg/obj/rights. GET returns the rights of the object named by the objId
 * parameter as UTF-8 JSON. PUT and POST read a PutRightsDTO body and store its rights. Any other
 * method gets a method-not-allowed error. The handler works on the Storage bound under the name
 * StorageWithOwnerNameDecorator, not on the one bound as BaseStorage.
 */
package com.e1c.g5rt.ans.core.storage.http;

import com.e1c.g5.rt.http.ContentType;
import com.e1c.g5.rt.http.HttpMethod;
import com.e1c.g5.rt.http.ResourcePath;
import com.e1c.g5.rt.http.errors.BadRequestException;
import com.e1c.g5.rt.http.errors.InternalServerErrorException;
import com.e1c.g5.rt.http.errors.MethodNotAllowedException;
import com.e1c.g5rt.ans.core.runtime.api.HttpRequestHandler;
import com.e1c.g5rt.ans.core.storage.api.Storage;
import com.e1c.g5rt.ans.core.utils.JsonUtils;
import com.e1c.g5rt.appengine.core.http.espi.HttpExchange;
import com.e1c.g5rt.appengine.core.http.espi.IServerHttpResponse;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.inject.Inject;
import javax.inject.Named;

public class RightsHttpHandler implements HttpRequestHandler
{
    private static final ResourcePath RIGHTS_PATH = ResourcePath.parse("strg/obj/rights");
    private final Storage storage;

    @Inject
    public RightsHttpHandler(@Named("StorageWithOwnerNameDecorator") Storage storage)
    {
        this.storage = storage;
    }

    @Override
    public void processRequest(HttpExchange exchange)
    {
        HttpMethod method = exchange.getMethod();
        if (method == HttpMethod.GET)
        {
            getRights(exchange);
        } else if (method == HttpMethod.PUT || method == HttpMethod.POST)
        {
            // Both a parse failure (IOException) and any runtime error raised by setRights are
            // reported as a bad request. The GET branch has no such wrapping, so errors there
            // propagate unchanged.
            try
            {
                putRights(exchange);
            } catch (RuntimeException | IOException e)
            {
                throw new BadRequestException(e);
            }
        } else
            throw new MethodNotAllowedException(HttpMethod.GET, HttpMethod.PUT, HttpMethod.POST);
    }

    @Override
    public boolean canProcess(HttpExchange exchange)
    {
        // This is a prefix match, so deeper paths under strg/obj/rights are also taken by this
        // handler.
        return exchange.getPath().startsWith(RIGHTS_PATH);
    }

    private void getRights(HttpExchange exchange)
    {
        String objId = getObjectId(exchange);
        writeJson(JsonUtils.toJson(storage.getRights(objId)), exchange);
    }

    private void putRights(HttpExchange exchange) throws IOException
    {
        InputStream body = exchange.getBody();
        // A new ObjectMapper reads the request stream straight into the DTO. If objId or rights is
        // absent from the body, null is passed on to setRights.
        PutRightsDTO dto = new ObjectMapper().readValue(body, PutRightsDTO.class);

        storage.setRights(dto.objId, dto.rights);

        // The status is set only after setRights returns, and no response body is written.
        exchange.getResponse().setStatusCode(200);
    }

    private void writeJson(String json, HttpExchange exchange)
    {
        try
        {
            IServerHttpResponse response = exchange.getResponse();
            // The content type is set before any bytes are written, and the JSON is encoded in the
            // same UTF-8 charset that the header declares.
            response.setContentType(new ContentType("application/json", StandardCharsets.UTF_8.name()));
            response.content().write(json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e)
        {
            // A failed write is reported as an internal server error, unlike the bad-request
            // mapping used when a PUT body fails to parse.
            throw new InternalServerErrorException(e);
        }
    }

    /**
     * The object id comes from the request parameters, not from the path.
     */
    private String getObjectId(HttpExchange exchange)
    {
        return exchange.getParameters().get("objId");
    }
}
