/*
 * Checks the application URL through GET and PUT url. An admin first sees an empty url, a PUT of
 * an empty url is rejected with 400, and DELETE is 405. A valid PUT answers 204, and the new value
 * is visible through requestServices().getUri(), while a caller set up with false is refused on
 * GET.
 */
package com.e1c.g5rt.ans.core.runtime.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.e1c.g5rt.standin.host.PluginRequests;

import org.junit.jupiter.api.Test;

class SettingsUrlHandlerTest {
    @Test
    void adminReadsAndChangesTheApplicationUrl() throws Exception {
        try (PluginRequests plugin = new PluginRequests(true)) {
            assertEquals("{\"url\":\"\"}", plugin.api("GET", "url", null).text());
            assertEquals(400, plugin.api("PUT", "url", "{\"url\":\"\"}").status());
            assertEquals(405, plugin.api("DELETE", "url", null).status());
            assertEquals(204, plugin.api("PUT", "url", "{\"url\":\"http://127.0.0.1:1/\"}").status());
            assertEquals("http://127.0.0.1:1/", plugin.host.requestServices().getUri().toString());
        }
    }

    @Test
    void nonAdminIsRefused() throws Exception {
        try (PluginRequests plugin = new PluginRequests(false)) {
            assertEquals(401, plugin.api("GET", "url", null).status());
        }
    }
}
