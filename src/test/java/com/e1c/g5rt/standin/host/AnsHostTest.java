/*
 * Starts an AnsHost on a fresh in-memory H2 database, runs its migrations, serves it on a loopback
 * port and sends it requests with java.net.http. An object created through /ans/api/objects is
 * found through /ans/sys/strg/objs/list, so both prefixes reach the same store. A new store
 * already holds the system objects.
 */
package com.e1c.g5rt.standin.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.appengine.ans.runtime.spi.AnalyticsDataStatus;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class AnsHostTest {
    /**
     * One client is shared by every send call of this test instance.
     */
    private final HttpClient http = HttpClient.newHttpClient();

    @Test
    void startsThroughServiceLoaderAndServesEachPrefixOverLoopback() throws Exception {
        // A random database name gives each run its own in-memory database.
        try (AnsHost host = new AnsHost("jdbc:h2:mem:" + UUID.randomUUID(), "admin", true)) {
            // Migrations run before serving; on an empty store they answer OK.
            assertEquals(AnalyticsDataStatus.OK, host.runMigrationsIfNeeded());
            // serve(0) returns the port it actually bound, which forms the base URL.
            String base = "http://127.0.0.1:" + host.serve(0);

            HttpResponse<String> created = send("POST", base + "/ans/api/objects", "{\"type\":\"query\",\"data\":\"{}\"}");
            // Creation answers 201 with a JSON body whose id field is read for the lookup that
            // follows.
            assertEquals(201, created.statusCode());
            String id = new ObjectMapper().readTree(created.body()).get("id").asText();
            HttpResponse<String> listed = send("POST", base + "/ans/sys/strg/objs/list",
                    "{\"filter\":[{\"id\":[\"" + id + "\"]}],\"fields\":[]}");
            assertEquals(200, listed.statusCode());
            assertTrue(listed.body().contains(id), listed.body());
            // A new application's data: the common folder and the default colour scheme.
            String system = send("POST", base + "/ans/sys/strg/objs/list", "{\"filter\":[{\"id\":[\"COMMON_FOLDER_ID\","
                    + "\"19b9f245-23f7-42dd-bb9a-5263b1b2f2d4\"]}],\"fields\":[]}").body();
            assertTrue(system.contains("\"COMMON_FOLDER_ID\"") && system.contains("\"19b9f245-23f7-42dd-bb9a-5263b1b2f2d4\""), system);
        }
    }

    private HttpResponse<String> send(String method, String url, String body) throws Exception {
        // The method is set explicitly so one helper serves every verb; the response body is read
        // as a string.
        return http.send(HttpRequest.newBuilder(URI.create(url))
                .method(method, HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }
}
