/*
 * Exercises blob upload and download on the api path. A POST stores the body under the name in
 * Blob-File-Name and returns the new id as plain text, which GET blob and GET objects then
 * resolve. A second test checks the size and name guards, and that a refused upload leaves no blob
 * in use.
 */
package com.e1c.g5rt.ans.core.runtime.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.standin.host.AnsHost;
import com.e1c.g5rt.standin.host.PluginRequests;

import org.junit.jupiter.api.Test;

class BlobRequestHandlerTest {
    @Test
    void uploadThenDownload() throws Exception {
        try (PluginRequests p = new PluginRequests(true)) {
            String id = p.api("POST", "blob", "text body", "Content-Type", "text/plain", "Blob-File-Name", "dir/a.txt").text();
            AnsHost.Response blob = p.api("GET", "blob?id=" + id, null);
            assertEquals(200, blob.status());
            assertEquals("text body", blob.text());
            // The listed name keeps only the last path segment: dir/a.txt is stored as a.txt.
            assertTrue(p.api("GET", "objects?id=" + id, null).text().contains("\"name\":\"a.txt\""));
            assertEquals(404, p.api("GET", "blob?id=nothing", null).status());
        }
    }

    @Test
    void refusesOversizedBodyAndMissingFileName() throws Exception {
        try (PluginRequests p = new PluginRequests(true)) {
            // The declared Content-Length is 5 * 1024 * 1024 + 1 = 5242881, one byte past 5 MiB,
            // while the body is one byte, so the 413 comes from the header.
            AnsHost.Response tooBig = p.api("POST", "blob", "x", "Content-Length", String.valueOf(5 * 1024 * 1024 + 1),
                    "Content-Type", "text/plain", "Blob-File-Name", "big.txt");
            assertEquals(413, tooBig.status());
            assertEquals(400, p.api("POST", "blob", "x", "Content-Type", "text/plain").status());
            assertTrue(p.host.infoServices().getUsedBlobIds().isEmpty());
        }
    }
}
