/*
 * Checks that sys POST ui_log/<event> writes one log line per call. The line is built from the
 * event name followed by the body's fields as key=value pairs joined with commas, and System.err
 * is captured while the requests run.
 */
package com.e1c.g5rt.ans.core.runtime.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.standin.host.PluginRequests;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class UiLogHandlerTest {
    @Test
    void writesTheUiEventAsOneLogLine() throws Exception {
        // The log goes to System.err (slf4j-simple); it is caught for the request only.
        PrintStream err = System.err;
        ByteArrayOutputStream caught = new ByteArrayOutputStream();
        try (PluginRequests plugin = new PluginRequests(true)) {
            // Redirected only after PluginRequests is built, so start-up output stays out of the
            // captured text; autoflush makes each line reach the buffer at once.
            System.setErr(new PrintStream(caught, true, StandardCharsets.UTF_8));
            assertEquals(200, plugin.sys("POST", "ui_log/click", "{\"btn\":\"ok\"}").status());
            assertEquals(200, plugin.sys("POST", "ui_log/zoom", "{\"level\":3,\"fit\":true}").status());
        } finally {
            // Restoring in finally keeps later tests on the real stream even when an assertion
            // fails.
            System.setErr(err);
        }
        String log = caught.toString(StandardCharsets.UTF_8);
        assertTrue(log.contains("ans.ui.log - click,btn=ok"), log);
        // {"level":3,"fit":true} becomes level=3,fit=true: numbers and booleans appear without
        // quotes, in body order.
        assertTrue(log.contains("ans.ui.log - zoom,level=3,fit=true"), log);
    }
}
