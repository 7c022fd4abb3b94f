/*
 * Checks the dispatcher's gatekeeping and error mapping on the sys path. With an application URL
 * set and no login header, bootstrap is refused while ui_log still answers. Unknown paths, wrong
 * methods and a failed storage lookup become 404, 405 and a 500 whose body is the plain message
 * text.
 */
package com.e1c.g5rt.ans.core.runtime.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.e1c.g5.rt.http.HttpAbsoluteUri;
import com.e1c.g5rt.standin.host.AnsHost;
import com.e1c.g5rt.standin.host.PluginRequests;

import org.junit.jupiter.api.Test;

class HttpRequestDispatcherTest {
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
            assertEquals(404, plugin.sys("GET", "nothing", null).status());
            assertEquals(405, plugin.sys("POST", "docs/index.html", null).status());
            // A JSON error (400 with its JSON body) is checked in StorageRequestHandlerTest.saveBasedOnAnOldVersionIsRefused.
            AnsHost.Response missing = plugin.sys("GET", "storage/nothing", null);
            // A missing storage object is reported as 500, not 404, unlike an unknown path.
            assertEquals(500, missing.status());
            assertEquals("Object not found", missing.text());
        }
    }
}
