/*
 * Checks POST gc on the api path. A query that nothing links to is readable before the collection
 * and 404 after it, and a caller set up with false is refused with 401.
 */
package com.e1c.g5rt.ans.core.runtime.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.e1c.g5rt.standin.host.PluginRequests;

import org.junit.jupiter.api.Test;

class GarbageCollectHandlerTest {
    @Test
    void adminCollectsObjectsNothingLinks() throws Exception {
        try (PluginRequests p = new PluginRequests(true)) {
            // The id is cut from the creation response by position. {"id":" is 7 characters, so
            // characters 7 to 38 are taken, which assumes a 32-character id.
            String id = p.api("POST", "objects", "{\"type\":\"query\",\"data\":\"{}\"}").text().substring(7, 39);
            assertEquals(200, p.api("GET", "objects?id=" + id, null).status());
            assertEquals(200, p.api("POST", "gc", null).status());
            assertEquals(404, p.api("GET", "objects?id=" + id, null).status());
        }
        try (PluginRequests user = new PluginRequests(false)) {
            assertEquals(401, user.api("POST", "gc", null).status());
        }
    }
}
