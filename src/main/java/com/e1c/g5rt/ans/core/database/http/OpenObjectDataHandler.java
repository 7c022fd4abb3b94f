/*
 * Handles POST requests whose path starts with open_obj_data and forwards the listed objects to
 * the remote base of the given schema. It looks up the schema's platform version through the
 * ConnectionFactory and checks it against fixed build thresholds. A supported platform gets the
 * whole pack in one open_obj_data call, and its status and body are passed back unchanged. An
 * older platform gets each reference posted separately to sendref, and the handler answers with
 * its own status. The schema URL comes from the connection settings, and the request customizer
 * from the allowed-users service.
 */
package com.e1c.g5rt.ans.core.database.http;

import com.e1c.g5.rt.http.HttpMethod;
import com.e1c.g5.rt.http.ResourcePath;
import com.e1c.g5.rt.http.errors.InternalServerErrorException;
import com.e1c.g5rt.ans.core.auth.api.AllowedUsersService;
import com.e1c.g5rt.ans.core.database.api.ConnectionFactory;
import com.e1c.g5rt.ans.core.database.api.ResponseFactory;
import com.e1c.g5rt.ans.core.database.api.SchemaId;
import com.e1c.g5rt.ans.core.runtime.api.HttpRequestHandler;
import com.e1c.g5rt.ans.core.settings.api.ConnectionSettingsStorage;
import com.e1c.g5rt.ans.core.settings.api.SchemaSettingsDto;
import com.e1c.g5rt.ans.core.utils.JsonUtils;
import com.e1c.g5rt.ans.core.utils.TaggedValue;
import com.e1c.g5rt.appengine.core.http.espi.HttpExchange;

import java.util.Arrays;

import javax.inject.Inject;

public final class OpenObjectDataHandler implements HttpRequestHandler {

    private final ConnectionSettingsStorage settings;
    private final ResponseFactory remoteClient;
    private final AllowedUsersService authService;
    private final ConnectionFactory schemaInfoService;

    @Inject
    OpenObjectDataHandler(
            ConnectionSettingsStorage settings,
            ResponseFactory remoteClient,
            AllowedUsersService authService,
            ConnectionFactory schemaInfoService) {
        this.settings = settings;
        this.remoteClient = remoteClient;
        this.authService = authService;
        this.schemaInfoService = schemaInfoService;
    }

    @Override
    public boolean canProcess(HttpExchange exchange) {
        // The prefix match also accepts deeper subpaths, and any method other than POST is left to
        // other handlers.
        return exchange.getPath().startsWith(openObjDataPath) && exchange.getMethod().equals(HttpMethod.POST);
    }

    @Override
    public void processRequest(HttpExchange exchange) {
        try {
            OpenObjectDataPack pack = JsonUtils.fromStream(
                    exchange.getRequestBody(),
                    OpenObjectDataPack.class);


            // Batched route: one remote call, with the remote status code and body relayed as is.
            if (isPlatformSupported(exchange, pack.schemaId)) {
                TaggedValue result = sendObjectData(exchange, pack);
                exchange
                    .getResponse()
                    .setStatusCode(result.getStatusCode())
                    .content()
                    .write(result.getBody().getBytes());
                return;
            }

            // Older platforms: send each reference separately
            for(OpenObjectData data : pack.objects) {
                // The first reference that does not get a 200 stops the loop with a bodyless 500,
                // so later references are never sent.
                if (sendReference(exchange, pack.schemaId, data.reference).getStatusCode() != 200) {
                    exchange.getResponse().setStatusCode(500);
                    return;
                }
            }

            // Reached only when every reference got a 200, which includes an empty objects array.
            exchange
                .getResponse()
                .setStatusCode(200)
                .content()
                .write("{\"status\": \"ok\"}".getBytes());
        } catch (Exception e) {
            // Any failure here, including malformed request JSON or a non-numeric version
            // component, is rethrown as an internal server error.
            throw new InternalServerErrorException(e);
        }
    }

    private TaggedValue sendReference(
            HttpExchange exchange,
            SchemaId schemaId,
            String reference) {
        final String json = JsonUtils.toJson(new ReferenceIn(reference));
        final SchemaSettingsDto schemaDto = settings.getSchemasMap().get(schemaId);
        return remoteClient.post(schemaDto.getUrl(),
                "sendref",
                authService.getRequestCustomizer(schemaId),
                json);
    }

    private TaggedValue sendObjectData(
            HttpExchange exchange,
            OpenObjectDataPack pack) {
        final String json = JsonUtils.toJson(pack);
        final SchemaSettingsDto schemaDto = settings.getSchemasMap().get(pack.schemaId);
        return remoteClient.post(schemaDto.getUrl(),
                "open_obj_data",
                authService.getRequestCustomizer(pack.schemaId),
                json);
    }

    enum Ordering { less, greater, equal }

    /**
     * Compares dot-separated numeric versions part by part up to the shorter length, deciding at
     * the first part that differs; for example, 8.3.18.1000 against 8.3.18.1385 is decided by 1000
     * versus 1385, so "less" gives true.
     */
    private static boolean compareVersions(String v1, String v2, Ordering order) {
        String[] left = v1.split("\\.");
        String[] right = v2.split("\\.");
        int min = Math.min(left.length, right.length);
        for(int i = 0; i < min; ++i) {
            int n1 = Integer.parseInt(left[i]);
            int n2 = Integer.parseInt(right[i]);
            if (n1 == n2) continue;
            switch(order) {
                case less: return n1 < n2;
                case greater: return n1 > n2;
                case equal: return n1 == n2;
            }
        }
        // All shared parts are equal, so only "equal" holds; for example, 8.3.17 and 8.3.17.2065
        // count as equal here.
        return order == Ordering.equal;
    }

    /**
     * Walks the thresholds in ascending order: a version below the current threshold is
     * unsupported, and a version sharing the threshold's first three parts is supported. Example:
     * 8.3.18.1000 passes 8.3.17.2065, matches neither 8.3.17 nor earlier, then falls below
     * 8.3.18.1385, giving false; 8.3.18.1400 matches 8.3.18, giving true.
     */
    private boolean isPlatformSupported(HttpExchange exchange, SchemaId schemaId) {
        final String verSchema = schemaInfoService.getVersions(exchange).v8Versions.get(schemaId).platformVersion;

        // Thresholds must stay in ascending order, because the first one the version falls below
        // decides the result.
        final String[] versions = { "8.3.17.2065", "8.3.18.1385", "8.3.19.999" };

        for(String ver: versions) {
            final String packagedVer = String.join(".", Arrays.copyOf(ver.split("\\."), 3));
            if (compareVersions(verSchema, ver, Ordering.less)) {
                return false;
            } else if (compareVersions(verSchema, packagedVer, Ordering.equal)) {
                return true;
            }
        }

        return true;
    }

    private static final ResourcePath openObjDataPath = ResourcePath.parse("open_obj_data");
}
