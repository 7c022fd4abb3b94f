/*
 * Tests the plug-in's objects API through PluginRequests, each test with a fresh instance closed
 * by try-with-resources. Objects are posted with type, name and a data field that holds JSON as a
 * nested string, and get fetches one by id, asserting 200. The tests cover create, replace, patch
 * and find with their id rules, blob storage of areasMap SVG data, where additional-datasource
 * takes its schema from, and the rewrite of dashboard editor links.
 */
package com.e1c.g5rt.ans.core.runtime.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.e1c.g5rt.standin.host.AnsHost;
import com.e1c.g5rt.standin.host.PluginRequests;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ObjectsHttpHandlerTest {
    private static final ObjectMapper JSON = new ObjectMapper();

    @Test
    void createGetPutPatchFind() throws Exception {
        try (PluginRequests p = new PluginRequests(true)) {
            // data is a string of escaped JSON, so reading it back takes a second parse.
            AnsHost.Response created = p.api("POST", "objects", "{\"type\":\"query\",\"name\":\"q\",\"data\":\"{\\\"a\\\":1}\"}");
            assertEquals(201, created.status());
            String id = JSON.readTree(created.text()).get("id").asText();
            // The generated id is 32 characters long.
            assertEquals(32, id.length());
            // A second object is added so that find has something to leave out.
            p.api("POST", "objects", "{\"type\":\"query\",\"name\":\"other\",\"data\":\"{}\"}");
            assertEquals("q", get(p, id).get("name").asText());

            // PUT and PATCH both answer 204 with no body; the gets after them show each update's
            // data and name.
            assertEquals(204, p.api("PUT", "objects?id=" + id, "{\"type\":\"query\",\"name\":\"q2\",\"data\":\"{\\\"a\\\":2}\"}").status());
            assertEquals("{\"a\":2}", get(p, id).get("data").asText());
            assertEquals(204, p.api("PATCH", "objects?id=" + id, "{\"type\":\"query\",\"name\":\"q3\",\"data\":\"{\\\"a\\\":3}\"}").status());
            assertEquals("q3", get(p, id).get("name").asText());

            // A name array matches any listed name; "none" matches nothing and "other" is left
            // out, leaving one hit.
            JsonNode found = JSON.readTree(p.api("POST", "objects/find", "{\"type\":\"query\",\"name\":[\"q3\",\"none\"]}").text());
            assertEquals(1, found.size());
            assertEquals(id, found.get(0).get("id").asText());

            // A body id that differs from the query id is refused, as is a client-chosen id on
            // POST; an unknown id gives 404.
            assertEquals(400, p.api("PUT", "objects?id=" + id, "{\"id\":\"another\",\"type\":\"query\"}").status());
            assertEquals(400, p.api("POST", "objects", "{\"id\":\"mine\",\"type\":\"query\"}").status());
            assertEquals(404, p.api("GET", "objects?id=nothing", null).status());
        }
    }

    @Test
    void areasMapSvgIsStoredAsBlobAndComesBackAsText() throws Exception {
        try (PluginRequests p = new PluginRequests(true)) {
            AnsHost.Response created = p.api("POST", "objects", "{\"type\":\"areasMap\",\"name\":\"m\",\"data\":\"{\\\"svgData\\\":\\\"<svg/>\\\"}\"}");
            assertEquals(201, created.status(), created.text());
            JsonNode map = get(p, JSON.readTree(created.text()).get("id").asText());
            // The SVG comes back as text inside data even though the host records exactly one used
            // blob.
            assertEquals("<svg/>", JSON.readTree(map.get("data").asText()).get("svgData").asText());
            assertEquals(1, p.host.infoServices().getUsedBlobIds().size());
        }
    }

    @Test
    void additionalDatasourceTakesTheSessionSchema() throws Exception {
        try (PluginRequests p = new PluginRequests(true)) {
            AnsHost.Response created = p.api("POST", "objects", "{\"type\":\"additional-datasource\",\"name\":\"d\",\"schemaId\":\"other\",\"data\":\"{}\"}");
            assertEquals(201, created.status(), created.text());
            // The schemaId "other" in the body is not kept: the stored value comes from the
            // session, which is empty here.
            assertEquals("", get(p, JSON.readTree(created.text()).get("id").asText()).get("schemaId").asText());
        }
    }

    @Test
    void dashboardMigrationTurnsEditorLinksIntoWidgetLinks() throws Exception {
        try (PluginRequests p = new PluginRequests(true)) {
            // One anchor has only a name and one has a single-quoted href, so the test checks that
            // only the href is rewritten.
            String text = "<a name=\"top\">top</a> <a href='http://x/?a=1'>one</a>";
            String data = JSON.writeValueAsString(Map.of("widgets", List.of(Map.of("type", "editor", "text", text))));
            AnsHost.Response created = p.api("POST", "objects", JSON.writeValueAsString(Map.of("type", "dashboard", "name", "d", "version", 1, "data", data)));
            assertEquals(201, created.status(), created.text());
            JsonNode widget = JSON.readTree(get(p, JSON.readTree(created.text()).get("id").asText()).get("data").asText()).get("widgets").get(0);
            // The href becomes the {0} placeholder in double quotes, and its URL moves into
            // links[0]; the name-only anchor is left unchanged.
            assertEquals("<a name=\"top\">top</a> <a href=\"{0}\">one</a>", widget.get("text").asText());
            assertEquals("http://x/?a=1", widget.get("links").get(0).get("url").asText());
        }
    }

    private static JsonNode get(PluginRequests p, String id) throws Exception {
        // Asserts 200 with the body in the message, then parses the object.
        AnsHost.Response response = p.api("GET", "objects?id=" + id, null);
        assertEquals(200, response.status(), response.text());
        return JSON.readTree(response.text());
    }
}
