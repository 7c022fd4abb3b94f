package com.e1c.g5rt.ans.core.blobStorage.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.standin.host.AnsHost;
import com.e1c.g5rt.standin.host.PluginRequests;

import org.junit.jupiter.api.Test;

class BlobHttpHandlerTest {
    @Test
    void storesBlobAsObjectAndStreamsItBack() throws Exception {
        try (PluginRequests p = new PluginRequests(true)) {
            String id = p.sys("POST", "blob", "a picture", "Content-Type", "image/png", "Blob-File-Name", "%D0%BA%D0%B0%D1%80%D1%82%D0%B0+1.png").text();

            AnsHost.Response blob = p.sys("GET", "blob?id=" + id, null);
            assertEquals(200, blob.status());
            assertEquals("a picture", blob.text());
            assertEquals("image/png", blob.headers().get("Content-Type").get(0));
            assertEquals("max-age=31536000, private", blob.headers().get("Cache-Control").get(0));

            String object = p.sys("POST", "strg/objs/list", "{\"filter\":[{\"id\":[\"" + id + "\"]}],\"fields\":[]}").text();
            assertTrue(object.contains("\"type\":\"blob\"") && object.contains("\"name\":\"карта 1.png\""), object);
            assertEquals(1, p.host.infoServices().getUsedBlobIds().size());
            assertEquals(404, p.sys("GET", "blob?id=nothing", null).status());
        }
    }
}
