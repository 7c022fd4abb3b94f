/*
 * Checks sys POST gc. A user object and the query its datasourceIds names are kept, while an
 * unreferenced query and an unreferenced blob are purged. The purged blob also drops out of
 * getUsedBlobIds.
 */
package com.e1c.g5rt.ans.core.storage.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.standin.host.PluginRequests;

import org.junit.jupiter.api.Test;

class GcRequestHandlerTest {
    @Test
    void purgesWhatNoRootReaches() throws Exception {
        try (PluginRequests p = new PluginRequests(true)) {
            assertEquals(200, p.sys("PUT", "strg/objs", "[{\"id\":\"kept\",\"type\":\"query\",\"data\":{}},"
                    + "{\"id\":\"loose\",\"type\":\"query\",\"data\":{}},"
                    + "{\"id\":\"u1\",\"type\":\"user\",\"owner\":\"admin@host\",\"data\":{\"datasourceIds\":[\"kept\"]}}]").status());
            // The blob id comes back as text; before gc it is the only blob in use, so the count
            // is 1.
            String blob = p.sys("POST", "blob", "abc", "Blob-File-Name", "a.txt", "Content-Type", "text/plain").text();
            assertEquals(1, p.host.infoServices().getUsedBlobIds().size());

            assertEquals(200, p.sys("POST", "gc", null).status());

            assertEquals(200, p.api("GET", "objects?id=kept", null).status());
            assertEquals(200, p.api("GET", "objects?id=u1", null).status());
            assertEquals(404, p.api("GET", "objects?id=loose", null).status());
            assertEquals(404, p.sys("GET", "blob?id=" + blob, null).status());
            assertTrue(p.host.infoServices().getUsedBlobIds().isEmpty(), "purged blobs are no longer in use");
        }
    }
}
