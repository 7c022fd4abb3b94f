package com.e1c.g5rt.ans.core.runtime.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5.rt.http.HttpAbsoluteUri;
import com.e1c.g5rt.standin.host.AnsHost;
import com.e1c.g5rt.standin.host.PluginRequests;

import org.junit.jupiter.api.Test;

class HttpRequestDispatcherTest {
    @Test
    void unknownPathIsNotFound() throws Exception {
        try (PluginRequests plugin = new PluginRequests(true)) {
            assertEquals(404, plugin.sys("GET", "nothing", null).status());
        }
    }

    @Test
    void onlyPublicHandlersRunWithoutLogin() throws Exception {
        try (PluginRequests plugin = new PluginRequests(true)) {
            // With an application URL the plug-in serves a remote infobase, where a login is needed.
            plugin.host.requestServices().setUri(HttpAbsoluteUri.fromUriString("http://127.0.0.1:1/"));
            assertEquals(401, plugin.sys("GET", "bootstrap", null).status());
            assertEquals(200, plugin.sys("POST", "ui_log/test", "{\"a\":\"b\"}").status());
        }
    }

    @Test
    void errorsMapToTheirStatus() throws Exception {
        try (PluginRequests plugin = new PluginRequests(true)) {
            assertEquals(405, plugin.sys("POST", "docs/index.html", null).status());

            String object = "[{\"id\":\"o1\",\"type\":\"query\",\"data\":{}}]";
            assertEquals(200, plugin.sys("PUT", "strg/objs", object).status());
            AnsHost.Response stale = plugin.sys("PUT", "strg/objs", object.replace("\"data\"", "\"baseDataVersion\":\"old\",\"data\""));
            assertEquals(400, stale.status());
            assertTrue(stale.text().contains("\"exceptionType\":\"OBJECT_CHANGE_EXCEPTION\""), stale.text());

            AnsHost.Response missing = plugin.sys("GET", "storage/nothing", null);
            assertEquals(500, missing.status());
            assertEquals("Object not found", missing.text());
        }
    }
}
