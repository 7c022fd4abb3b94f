package com.e1c.g5rt.ans.core.bootstrap.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.e1c.g5rt.standin.host.PluginRequests;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

class BootstrapHttpHandlerTest {
    @Test
    void localModeBootstrapRegistersTheHostUserOnce() throws Exception {
        try (PluginRequests plugin = new PluginRequests(false)) {
            ObjectMapper json = new ObjectMapper();
            JsonNode first = json.readTree(plugin.sys("GET", "bootstrap", null).text());
            assertEquals("admin@host", first.path("user").path("id").asText());
            assertEquals("admin", first.path("user").path("userName").asText());
            assertFalse(first.path("isAdmin").asBoolean());
            assertEquals("COMMON_FOLDER_ID", first.path("commonFolderId").asText());
            String desktop = first.path("user").path("data").path("desktopId").asText();
            assertEquals(32, desktop.length());

            JsonNode second = json.readTree(plugin.sys("GET", "bootstrap", null).text());
            assertEquals(desktop, second.path("user").path("data").path("desktopId").asText());
            assertEquals(405, plugin.sys("POST", "bootstrap", null).status());
        }
    }
}
