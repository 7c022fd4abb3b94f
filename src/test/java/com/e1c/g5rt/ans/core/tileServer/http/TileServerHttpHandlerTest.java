/*
 * Checks the tile server handler. A tileServer object saved through sys PUT holds a light and a
 * dark URL template, and the list returns it. GET tileServer/tile fills {z}, {x} and {y} from the
 * query and fetches the tile from a local BlankTileServer, which records the request paths. An
 * unknown object is a 400 with no fetch, and for a caller set up with false the list omits the
 * URLs.
 */
package com.e1c.g5rt.ans.core.tileServer.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.standin.host.AnsHost;
import com.e1c.g5rt.standin.host.PluginRequests;
import com.e1c.g5rt.standin.tiles.BlankTileServer;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class TileServerHttpHandlerTest {
    /**
     * The first four bytes of the PNG file signature, compared with the start of the returned
     * tile.
     */
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G'};

    /**
     * Builds a one-element PUT body whose light template ends in .png while the dark one has no
     * extension, so the two recorded paths are easy to tell apart.
     */
    private static String tileServerObject(String id, String base) {
        return "[{\"id\":\"" + id + "\",\"type\":\"tileServer\",\"name\":\"Blank\",\"data\":{\"deleted\":false,"
                + "\"light\":{\"url\":\"" + base + "/{z}/{x}/{y}.png\"},\"dark\":{\"url\":\"" + base + "/dark/{z}/{x}/{y}\"}}}]";
    }

    @Test
    void savedTileServerIsListedAndServesTilesFromItsFilledTemplate() throws Exception {
        // ts followed by a random UUID without dashes gives each run its own object id.
        String id = "ts" + UUID.randomUUID().toString().replace("-", "");
        try (BlankTileServer tiles = new BlankTileServer(0); PluginRequests plugin = new PluginRequests(true)) {
            String base = "http://127.0.0.1:" + tiles.getPort();
            assertEquals(200, plugin.sys("PUT", "tileServer/obj", tileServerObject(id, base)).status());
            AnsHost.Response list = plugin.sys("POST", "tileServer/objs/list", "{\"filter\":[{\"id\":[\"" + id + "\"]}],\"fields\":[]}");
            assertTrue(list.text().contains(base + "/{z}/{x}/{y}.png"), list.text());

            // The id parameter is the object id with the variant appended, here light, so z=3,
            // x=4, y=5 fill the light template as /3/4/5.png.
            AnsHost.Response tile = plugin.sys("GET", "tileServer/tile?id=" + id + "light&z=3&x=4&y=5", null);
            assertEquals(200, tile.status(), tile.text());
            assertEquals("image/png", tile.headers().get("Content-Type").get(0));
            assertArrayEquals(PNG_SIGNATURE, Arrays.copyOf(tile.body(), 4));
            assertEquals(200, plugin.sys("GET", "tileServer/tile?id=" + id + "dark&z=1&x=0&y=1", null).status());
            // The recorded paths show each template was filled once, in call order.
            assertEquals(List.of("/3/4/5.png", "/dark/1/0/1"), tiles.getRequests());
        }
    }

    @Test
    void unknownTileServerObjectIsABadRequestAndFetchesNothing() throws Exception {
        try (BlankTileServer tiles = new BlankTileServer(0); PluginRequests plugin = new PluginRequests(true)) {
            // nonelight follows the same pattern for an object none that does not exist, so the
            // answer is 400 before any tile is requested.
            assertEquals(400, plugin.sys("GET", "tileServer/tile?id=nonelight&z=1&x=0&y=1", null).status());
            assertTrue(tiles.getRequests().isEmpty());
        }
    }

    @Test
    void nonAdminsGetTheListWithoutTileUrls() throws Exception {
        String id = "ts" + UUID.randomUUID().toString().replace("-", "");
        try (PluginRequests plugin = new PluginRequests(false)) {
            assertEquals(200, plugin.sys("PUT", "tileServer/obj", tileServerObject(id, "http://127.0.0.1:1")).status());
            AnsHost.Response list = plugin.sys("POST", "tileServer/objs/list", "{\"filter\":[{\"id\":[\"" + id + "\"]}],\"fields\":[]}");
            assertTrue(list.text().contains(id), list.text());
            // No url key appears anywhere in the text, so the templates are withheld entirely, not
            // only their values.
            assertFalse(list.text().contains("url"), list.text());
        }
    }
}
