/*
 * Checks what runMigrationsIfNeeded does to data written in an older shape. It reports
 * NEEDS_CONVERSION, after which the status is OK, charts and dashboards read back in the new form,
 * and every id in SYSTEM_OBJECTS exists. A second test shows that a draft keeps its originalId
 * when the original carries a deleteId. A third shows that reinitialize creates system objects
 * that survive gc, along with one blob. The get helper fetches exactly one object by id.
 */
package com.e1c.g5rt.ans.core.storage.treesql.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.appengine.ans.runtime.spi.AnalyticsDataStatus;
import com.e1c.g5rt.standin.host.AnsHost;
import com.e1c.g5rt.standin.host.PluginRequests;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

class SystemDataMigrationTest {
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Ids that a migrated or reinitialized store must contain; each is looked up with get.
     */
    private static final String[] SYSTEM_OBJECTS = {"COMMON_FOLDER_ID", "SYSTEM_MAP_ID_1", "19b9f245-23f7-42dd-bb9a-5263b1b2f2d4"};

    @Test
    void oldDataIsMigratedToTheCurrentVersion() throws Exception {
        try (PluginRequests p = new PluginRequests(true)) {
            // Objects stored with no data version: the store counts as version 0.
            assertEquals(200, p.sys("PUT", "strg/objs", "[{\"id\":\"c1\",\"type\":\"chart\",\"owner\":\"admin@host\",\"data\":{\"undoes\":[],"
                    + "\"state\":{\"mode\":\"group\",\"orientation\":\"horizontal\",\"periodicity\":\"day\","
                    + "\"dimensions\":[{\"role\":[\"slice\"],\"order\":2,\"field\":\"x\"}],\"measures\":[{\"role\":[\"value\"],\"order\":1,\"field\":\"m\"}]}}},"
                    + "{\"id\":\"d1\",\"type\":\"dashboard\",\"owner\":\"admin@host\",\"data\":{\"undoes\":[],\"layouts\":{\"lg\":[{\"x\":2,\"y\":1,\"w\":4,\"h\":2}]},"
                    + "\"widgets\":[{\"type\":\"editor\",\"text\":\"<p>t</p>\"},{\"type\":\"chart\",\"chartId\":\"c1\"}]}}]").status());

            // The run itself answers NEEDS_CONVERSION, and getDataStatus afterwards answers OK, so
            // the two values describe the state before and after.
            assertEquals(AnalyticsDataStatus.NEEDS_CONVERSION, p.host.runMigrationsIfNeeded());
            assertEquals(AnalyticsDataStatus.OK, p.host.commandServices().getDataStatus());

            JsonNode chart = get(p, "c1");
            // Group mode with horizontal orientation becomes chartType barHor.
            assertEquals("barHor", chart.get("chartType").asText());
            JsonNode state = chart.get("data").get("state");
            // dimensions and measures merge into one fields list ordered by their old order
            // values. Measure m (order 1) comes before dimension x (order 2), the order key is
            // dropped, and the slice field also gains the color role.
            assertEquals("[{\"role\":[\"value\"],\"field\":\"m\"},{\"role\":[\"slice\",\"color\"],\"field\":\"x\"}]", state.get("fields").toString());
            // periodicity moves from state into dataSource.
            assertTrue(state.get("dataSource").toString().contains("{\"periodicity\":\"day\"}"), state.toString());
            // asBoolean(true) would give true if showTitle were absent, so false proves the value
            // was written as false.
            assertEquals(false, state.get("visualSettings").get("xAxis").get("showTitle").asBoolean(true));

            JsonNode dashboard = get(p, "d1").get("data");
            // The lg layout is renamed desktop.
            JsonNode layout = dashboard.get("layouts").get("desktop").get(0);
            // x and w are tripled and y and h multiplied by four: 2, 1, 4, 2 become 6, 4, 12, 8.
            assertEquals("6 4 12 8", layout.get("x").asInt() + " " + layout.get("y").asInt() + " " + layout.get("w").asInt() + " " + layout.get("h").asInt());
            // The editor widget becomes text; the chart widget keeps its type.
            assertEquals("text", dashboard.get("widgets").get(0).get("type").asText());
            assertEquals("chart", dashboard.get("widgets").get(1).get("type").asText());
            for (String id : SYSTEM_OBJECTS) {
                assertEquals(id, get(p, id).get("id").asText());
            }
        }
    }

    @Test
    void aDraftWhoseOriginalIsDeletedIsLeftAsItIs() throws Exception {
        try (PluginRequests p = new PluginRequests(true)) {
            // The original is deleted: the draft still names it.
            assertEquals(200, p.sys("PUT", "strg/objs", "[{\"id\":\"gone\",\"type\":\"dashboard\",\"owner\":\"admin@host\",\"deleteId\":\"del1\","
                    + "\"data\":{\"undoes\":[],\"widgets\":[]}},{\"id\":\"draft.d0\",\"type\":\"dashboard\",\"owner\":\"admin@host\","
                    + "\"originalId\":\"gone\",\"data\":{\"undoes\":[],\"widgets\":[]}}]").status());

            // Migration still runs and ends with OK even though the draft points at a deleted
            // original.
            assertEquals(AnalyticsDataStatus.NEEDS_CONVERSION, p.host.runMigrationsIfNeeded());
            assertEquals(AnalyticsDataStatus.OK, p.host.commandServices().getDataStatus());
            // originalId is neither rewritten nor removed.
            assertEquals("gone", get(p, "draft.d0").get("originalId").asText());
        }
    }

    @Test
    void reinitializeCreatesSystemObjectsThatRootKeeps() throws Exception {
        try (PluginRequests p = new PluginRequests(true)) {
            // The store reaches OK through reinitialize alone, with no migration run in this test.
            p.host.commandServices().reinitialize("ru", "");
            assertEquals(AnalyticsDataStatus.OK, p.host.commandServices().getDataStatus());
            // gc runs before the lookups, so each system object found afterwards is one that gc
            // left in place.
            assertEquals(200, p.sys("POST", "gc", null).status());
            for (String id : SYSTEM_OBJECTS) {
                assertEquals(id, get(p, id).get("id").asText());
            }
            assertEquals(1, p.host.infoServices().getUsedBlobIds().size(), "the world map image");
        }
    }

    private static JsonNode get(PluginRequests p, String id) throws Exception {
        // An id filter is used because, unlike a type filter alone, it is not limited to the
        // caller's objects; exactly one match is required.
        AnsHost.Response response = p.sys("POST", "strg/objs/list", "{\"filter\":[{\"id\":[\"" + id + "\"]}],\"fields\":[]}");
        JsonNode list = JSON.readTree(response.text());
        assertEquals(1, list.size(), id + ": " + response.text());
        return list.get(0);
    }
}
