/*
 * Covers the sys storage handler. PUT seeds objects, PATCH updates one against its base version,
 * and strg/objs/list filters and projects fields. GET storage/<id> redirects to the chart view.
 * The second test shows that a save based on a version that is no longer current is refused with a
 * JSON error carrying the stored object. The list helper posts a query and fails on any status but
 * 200.
 */
package com.e1c.g5rt.ans.core.storage.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.e1c.g5rt.standin.host.AnsHost;
import com.e1c.g5rt.standin.host.PluginRequests;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

class StorageRequestHandlerTest {
    private static final ObjectMapper JSON = new ObjectMapper();

    @Test
    void putPatchListAndRedirect() throws Exception {
        try (PluginRequests p = new PluginRequests(true)) {
            assertEquals(200, p.sys("PUT", "strg/objs", "[{\"id\":\"a\",\"type\":\"query\",\"owner\":\"admin@host\",\"name\":\"A\",\"data\":{\"k\":1}},"
                    + "{\"id\":\"b\",\"type\":\"query\",\"owner\":\"someone\",\"name\":\"B\",\"data\":{}}]").status());
            // An empty baseDataVersion matches a, which was stored with no version, and v2 becomes
            // its version.
            assertEquals(200, p.sys("PATCH", "strg/objs", "[{\"id\":\"a\",\"type\":\"query\",\"baseDataVersion\":\"\",\"dataVersion\":\"v2\","
                    + "\"name\":\"A2\",\"data\":{\"k\":2}}]").status());

            // A type filter alone lists only the caller's objects; an id filter lists any owner's.
            JsonNode owned = list(p, "{\"filter\":[{\"type\":[\"query\"]}],\"fields\":[\"name\",\"data\"]}");
            // Of the two queries only a is owned by admin@host, so the type filter returns one
            // row, already carrying the patched name A2 and k=2.
            assertEquals(1, owned.size(), owned.toString());
            assertEquals("A2", owned.get(0).get("name").asText());
            assertEquals(2, owned.get(0).get("data").get("k").asInt());
            // The filters are combined: the first matches a by type and the name A2, and the
            // second matches b by id, giving 2 rows.
            assertEquals(2, list(p, "{\"filter\":[{\"type\":[\"query\"],\"name\":[\"A2\"]},{\"id\":[\"b\"]}],\"fields\":[]}").size());

            AnsHost.Response redirect = p.sys("GET", "storage/a", null);
            assertEquals(307, redirect.status());
            // The id is placed in the state parameter after chart_, so a becomes chart_a.
            assertEquals("/resources/?state=chart_a", redirect.headers().get("Location").get(0));
        }
    }

    @Test
    void saveBasedOnAnOldVersionIsRefused() throws Exception {
        try (PluginRequests p = new PluginRequests(true)) {
            String object = "[{\"id\":\"a\",\"type\":\"query\",\"owner\":\"admin@host\",\"baseDataVersion\":\"%s\",\"dataVersion\":\"%s\",\"data\":{}}]";
            assertEquals(200, p.sys("PUT", "strg/objs", String.format(object, "", "v1")).status());
            // v1 is current, so basing on v1 passes and moves the object to v2.
            assertEquals(200, p.sys("PUT", "strg/objs", String.format(object, "v1", "v2")).status());

            // Basing on v1 again now fails, because v2 is current.
            AnsHost.Response stale = p.sys("PUT", "strg/objs", String.format(object, "v1", "v3"));
            assertEquals(400, stale.status());
            JsonNode error = JSON.readTree(stale.text());
            assertEquals("OBJECT_CHANGE_EXCEPTION", error.get("exceptionType").asText());
            // The error carries the stored object, whose dataVersion v2 is the version a retry
            // would have to base on.
            assertEquals("v2", error.get("data").get("object").get("dataVersion").asText());
        }
    }

    /**
     * Posts the body to sys strg/objs/list and returns the parsed array; the assertion message
     * carries the response text, so a failure shows what the server said.
     */
    private static JsonNode list(PluginRequests p, String body) throws Exception {
        AnsHost.Response response = p.sys("POST", "strg/objs/list", body);
        assertEquals(200, response.status(), response.text());
        return JSON.readTree(response.text());
    }
}
