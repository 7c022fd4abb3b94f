/*
 * Checks object rights on the sys path. A caller set up with false cannot PATCH a query owned by
 * other, and a READ right for admin@host does not change that. Once the rights list is replaced by
 * a WRITE right for admin@host, the same PATCH succeeds. A refusal is a 400 whose body names
 * OBJECT_CHANGE_EXCEPTION.
 */
package com.e1c.g5rt.ans.core.storage.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.standin.host.AnsHost;
import com.e1c.g5rt.standin.host.PluginRequests;

import org.junit.jupiter.api.Test;

class RightsHttpHandlerTest {
    @Test
    void nonOwnerWritesOnlyWithWriteRight() throws Exception {
        try (PluginRequests p = new PluginRequests(false)) {
            assertEquals(200, p.sys("PUT", "strg/objs", "[{\"id\":\"a\",\"type\":\"query\",\"owner\":\"other\",\"data\":{}}]").status());
            // The same patch is sent in all three attempts, so the changing outcome comes from the
            // rights alone.
            String patch = "[{\"id\":\"a\",\"type\":\"query\",\"baseDataVersion\":\"\",\"name\":\"mine now\",\"data\":{}}]";

            AnsHost.Response refused = p.sys("PATCH", "strg/objs", patch);
            assertEquals(400, refused.status());
            assertTrue(refused.text().contains("OBJECT_CHANGE_EXCEPTION"), refused.text());

            assertEquals(200, p.sys("PUT", "strg/obj/rights", "{\"objId\":\"a\",\"rights\":["
                    + "{\"objId\":\"a\",\"rightType\":\"READ\",\"allowedId\":\"admin@host\"}]}").status());
            assertEquals(400, p.sys("PATCH", "strg/objs", patch).status());

            // Saving again (POST as PUT) replaces the whole list: the READ right is gone, the WRITE right lets the change through.
            assertEquals(200, p.sys("POST", "strg/obj/rights", "{\"objId\":\"a\",\"rights\":["
                    + "{\"objId\":\"a\",\"rightType\":\"WRITE\",\"allowedId\":\"admin@host\"}]}").status());
            // The expected text lists the keys as allowedId, rightType, objId, so the comparison
            // depends on that serialised order.
            assertEquals("[{\"allowedId\":\"admin@host\",\"rightType\":\"WRITE\",\"objId\":\"a\"}]",
                    p.sys("GET", "strg/obj/rights?objId=a", null).text());
            assertEquals(200, p.sys("PATCH", "strg/objs", patch).status());
        }
    }
}
