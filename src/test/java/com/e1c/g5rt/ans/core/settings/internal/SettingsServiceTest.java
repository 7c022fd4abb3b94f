/*
 * Checks the connection settings kept by AnalyticsRequestServices. A fresh store has no URI and an
 * empty appUrl. A save is accepted with an empty etag at first and afterwards only with the etag
 * last read back. A read omits the JWT key that was sent.
 */
package com.e1c.g5rt.ans.core.settings.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.e1c.g5rt.appengine.ans.runtime.spi.AnalyticsRequestServices;
import com.e1c.g5rt.standin.host.PluginRequests;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

class SettingsServiceTest {
    /**
     * Template for a save: the first %s is the etag and the second is the id of the single schema.
     */
    private static final String SETTINGS = "{\"etag\":\"%s\",\"authType\":\"jwt\",\"jwtSettings\":{\"issuer\":\"ans\","
            + "\"keyInformation\":\"secret\",\"recipients\":[]},\"schemas\":[{\"id\":\"%s\",\"type\":\"v8\",\"name\":\"Demo\","
            + "\"description\":\"\",\"url\":\"http://127.0.0.1:1/\",\"isUserProvider\":true,\"isActive\":true}]}";

    @Test
    void connectionSettingsAreSavedUnderAnEtagAndReadWithoutTheKey() throws Exception {
        try (PluginRequests plugin = new PluginRequests(true)) {
            AnalyticsRequestServices settings = plugin.host.requestServices();
            ObjectMapper json = new ObjectMapper();
            assertNull(settings.getUri());
            // path().asText("missing") gives missing when appUrl is absent, so comparing with ""
            // proves the key is present and empty.
            assertEquals("", json.readTree(settings.getConnectionSettings()).path("appUrl").asText("missing"));

            // An empty etag is accepted for the first save, when nothing has been saved yet.
            settings.saveConnectionSettings(String.format(SETTINGS, "", "a"));
            JsonNode saved = json.readTree(settings.getConnectionSettings());
            String etag = saved.path("etag").asText();
            assertFalse(etag.isEmpty());
            assertFalse(saved.path("jwtSettings").has("keyInformation"));

            // An etag other than the one read back, here stale, makes the save throw; the resave
            // with the returned etag then stores schema b.
            assertThrows(RuntimeException.class, () -> settings.saveConnectionSettings(String.format(SETTINGS, "stale", "b")));
            settings.saveConnectionSettings(String.format(SETTINGS, etag, "b"));
            assertEquals("b", json.readTree(settings.getConnectionSettings()).path("schemas").path(0).path("id").asText());
        }
    }
}
