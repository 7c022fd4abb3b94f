/*
 * Checks deleteUndo. Objects are seeded through sys PUT strg/objs: a user whose datasourceIds
 * names query q1, which lists the undo record u1. After the POST, q1's undo list is empty with
 * index 0, it carries no links, and u1 can no longer be read.
 */
package com.e1c.g5rt.ans.core.runtime.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.e1c.g5rt.standin.host.PluginRequests;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

class DeleteUndoHandlerTest {
    @Test
    void clearsUndoHistoryAndCollectsTheUndoRecords() throws Exception {
        try (PluginRequests p = new PluginRequests(true)) {
            assertEquals(200, p.sys("PUT", "strg/objs", "[{\"id\":\"u1\",\"type\":\"undo\",\"data\":{\"serializedModel\":\"{}\",\"entityIds\":[]}},"
                    + "{\"id\":\"q1\",\"type\":\"query\",\"data\":{\"undoes\":[\"u1\"],\"currentUndoIndex\":2}},"
                    + "{\"id\":\"me\",\"type\":\"user\",\"data\":{\"datasourceIds\":[\"q1\"]}}]").status());

            assertEquals(200, p.api("POST", "deleteUndo", null).status());

            ObjectMapper json = new ObjectMapper();
            JsonNode query = json.readTree(p.api("GET", "objects?id=q1", null).text());
            // data comes back as a JSON string, so it is parsed a second time; the tree comparison
            // then ignores key order.
            assertEquals(json.readTree("{\"undoes\":[],\"currentUndoIndex\":0}"), json.readTree(query.get("data").asText()));
            assertEquals(null, query.get("links"));
            assertEquals(404, p.api("GET", "objects?id=u1", null).status());
        }
    }
}
