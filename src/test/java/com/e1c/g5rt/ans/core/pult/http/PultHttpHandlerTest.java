package com.e1c.g5rt.ans.core.pult.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.ans.core.database.internal.ProductVersionProvider;
import com.e1c.g5rt.ans.core.pult.internal.PultClient;
import com.e1c.g5rt.appengine.ans.runtime.spi.IAnalyticsRequestServicesProvider.ServiceType;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.JobKey;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.ScheduledJob;
import com.e1c.g5rt.standin.host.AnsHost;
import com.e1c.g5rt.standin.host.PluginRequests;
import com.e1c.g5rt.standin.pult.PultServer;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.DriverManager;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the handlers against a local pult server; the static fields changed here are put back after
 * each test.
 */
class PultHttpHandlerTest {
    private static final JobKey FLUSH_JOB = new JobKey("3F421F5F-C8F2-4AE8-B33F-EFCBAFC479DD");
    private final Map<Field, Object> saved = new HashMap<>();
    private PultServer pult;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system pick a free port, so parallel runs do not clash.
        pult = new PultServer(0);
        System.setProperty("ans.pult.url", "http://127.0.0.1:" + pult.getPort());
        // Statistics go out only from an installed product: emulate its lib/version file being read.
        setStatic(ProductVersionProvider.class, "version", "2.1.5");
        setStatic(ProductVersionProvider.class, "loaded", true);
        // The reachability result is cached across clients for 30 minutes; make the next check due.
        setStatic(PultClient.class, "lastCheck", new Date(0L));
    }

    @AfterEach
    void stop() throws Exception {
        // Restores the first saved value of each field, even when a test set it again, as the
        // available test does with lastCheck.
        for (Map.Entry<Field, Object> field : saved.entrySet()) {
            field.getKey().set(null, field.getValue());
        }
        System.clearProperty("ans.pult.url");
        pult.close();
    }

    @Test
    void feedbackGoesOutAsNumberedPacketsSignedWithMd5OfBodyAndSalt() throws Exception {
        try (PluginRequests plugin = new PluginRequests(true)) {
            assertEquals(200, plugin.sys("POST", "pult/feedback", "{\"mark\":5,\"wish\":\"nice\",\"contacts\":\"me\"}").status());
            assertEquals(200, plugin.sys("POST", "pult/feedback", "{\"mark\":1,\"wish\":\"bad\",\"contacts\":\"me\"}").status());
            // A 501-character wish is refused with 400 and sends no packet, so only two packets
            // are expected below.
            assertEquals(400, plugin.sys("POST", "pult/feedback", "{\"mark\":3,\"wish\":\"" + "w".repeat(501) + "\"}").status());

            List<PultServer.Packet> packets = pult.getPackets();
            assertEquals(2, packets.size());
            // Packet numbers count up from 1 within one client, and both packets share the same
            // id.
            assertEquals(List.of(1L, 2L), packets.stream().map(PultServer.Packet::pn).toList());
            assertEquals(packets.get(0).id(), packets.get(1).id());
            for (PultServer.Packet packet : packets) {
                // The hash is the lowercase hex MD5 of the body with the salt appended.
                assertEquals(md5(packet.body() + "<HASH_SALT>"), packet.hash());
            }
            assertTrue(packets.get(1).body().contains("\"wishList\":{\"mark\":1,\"wish\":\"bad\""), packets.get(1).body());
        }
    }

    @Test
    void availableReportsWhetherThePultPageAnswers() throws Exception {
        try (PluginRequests plugin = new PluginRequests(true)) {
            assertEquals("{\"pultState\":\"AVAILABLE\"}", plugin.sys("GET", "pult/available", null).text());

            // Without this reset, the cached AVAILABLE result would be returned again.
            setStatic(PultClient.class, "lastCheck", new Date(0L));
            // The socket takes a free port and is closed at once, so nothing listens there and the
            // check fails.
            try (ServerSocket socket = new ServerSocket(0)) {
                System.setProperty("ans.pult.url", "http://127.0.0.1:" + socket.getLocalPort());
            }
            assertEquals("{\"pultState\":\"NOT_AVAILABLE\"}", plugin.sys("GET", "pult/available", null).text());
        }
    }

    @Test
    void reportsAreBufferedAndSentByTheHourlyJobTheFirstReportSchedules() throws Exception {
        try (PluginRequests plugin = new PluginRequests(true)) {
            assertEquals(200, plugin.sys("POST", "pult/actions", "{\"action\":\"login\",\"msg\":\"done\"}").status());
            // The host runs the job at its start (now), then hourly: the first run sends the buffered action.
            String business = awaitPackets(1).get(0).body();
            assertTrue(business.contains("\"business\":{\"OperationStatistics\""), business);
            assertTrue(business.contains("\"analytics.actions.login\"") && business.contains("\"done\""), business);

            // The job is kept to compare identity after the second report.
            ScheduledJob job = plugin.host.jobScheduler().findJob(FLUSH_JOB);
            assertEquals(200, plugin.sys("POST", "pult/statistics", "{\"deviceInfo\":{\"os\":\"linux\"},\"operation\":\"open\"}").status());
            assertSame(job, plugin.host.jobScheduler().findJob(FLUSH_JOB), "the job already exists, so it is not scheduled again");
        }
    }

    @Test
    void statisticsSwitchedOffInSettingsSendNothing() throws Exception {
        // A random database name gives this test its own in-memory database.
        String url = "jdbc:h2:mem:" + UUID.randomUUID();
        try (AnsHost host = new AnsHost(url, "admin", true)) {
            try (var connection = DriverManager.getConnection(url)) {
                // The setting is written after the host has started; both requests still answer
                // 200.
                connection.createStatement().execute("INSERT INTO HOST_SETTINGS VALUES ('dont_send_statistics', '1')");
            }
            assertEquals(200, host.request(ServiceType.SYS, "POST", "pult/actions", "{\"action\":\"login\"}").status());
            assertEquals(200, host.request(ServiceType.SYS, "POST", "pult/statistics", "{\"operation\":\"open\"}").status());
            assertNull(host.jobScheduler().findJob(FLUSH_JOB));
        }
    }

    private List<PultServer.Packet> awaitPackets(int count) throws InterruptedException {
        // The job runs on another thread, so this polls for up to 100 × 50 ms = 5 seconds.
        for (int i = 0; i < 100 && pult.getPackets().size() < count; i++) {
            Thread.sleep(50);
        }
        assertEquals(count, pult.getPackets().size());
        return pult.getPackets();
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // Signum 1 keeps the digest positive, and %032x keeps leading zeros: a digest starting
        // with byte 0x0a gives "0a…", not "a…".
        return String.format("%032x", new BigInteger(1, digest));
    }

    /** Sets a static field; its first value is put back after the test. */
    private void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // putIfAbsent keeps the value from before the test when a field is set twice.
        saved.putIfAbsent(field, field.get(null));
        field.set(null, value);
    }
}
