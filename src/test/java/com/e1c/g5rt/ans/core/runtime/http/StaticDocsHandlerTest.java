/*
 * Checks that sys docs/ serves files from a docs folder under the working directory and answers
 * 404 to a path that climbs out of it.
 */
package com.e1c.g5rt.ans.core.runtime.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.e1c.g5rt.standin.host.AnsHost;
import com.e1c.g5rt.standin.host.PluginRequests;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class StaticDocsHandlerTest {
    @Test
    void servesFilesOfTheDocsFolderOnly() throws Exception {
        // The docs folder is read from the working directory; the page is removed afterwards.
        Path docs = Path.of("docs");
        // Recorded before the folder is created, so the folder is deleted afterwards only if this
        // test made it, and an existing docs folder stays.
        boolean made = Files.notExists(docs);
        // A random file name keeps the page from clashing with any real page in the folder.
        Path page = Files.createDirectories(docs).resolve("test-" + UUID.randomUUID() + ".html");
        Files.writeString(page, "<p>help</p>");
        try (PluginRequests plugin = new PluginRequests(false)) {
            AnsHost.Response served = plugin.sys("GET", "docs/" + page.getFileName(), null);
            assertEquals(200, served.status(), served.text());
            assertEquals("<p>help</p>", served.text());
            // docs/../pom.xml would resolve outside the folder, and it must come back 404 rather
            // than as the file.
            assertEquals(404, plugin.sys("GET", "docs/../pom.xml", null).status());
        } finally {
            Files.delete(page);
            if (made) {
                Files.delete(docs);
            }
        }
    }
}
