package com.e1c.g5rt.ans.core.pult.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.ans.core.database.internal.ProductVersionProvider;
import com.e1c.g5rt.ans.core.pult.internal.PultClient;
import com.e1c.g5rt.appengine.ans.runtime.spi.IAnalyticsRequestServicesProvider.ServiceType;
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
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PultHttpHandlerTest {
    private PultServer pult;
    private Object savedVersion;
    private Object savedLoaded;

    @BeforeEach
    void start() throws Exception {
        pult = new PultServer(0);
        System.setProperty("ans.pult.url", "http://127.0.0.1:" + pult.getPort());
        // Statistics go out only from an installed product: emulate its lib/version file being read.
        savedVersion = setStatic(ProductVersionProvider.class, "version", "2.1.5");
        savedLoaded = setStatic(ProductVersionProvider.class, "loaded", true);
        // The reachability result is cached across clients for 30 minutes; make the next check due.
        setStatic(PultClient.class, "lastCheck", new Date(0L));
    }

    @AfterEach
    void stop() throws Exception {
        setStatic(ProductVersionProvider.class, "version", savedVersion);
        setStatic(ProductVersionProvider.class, "loaded", savedLoaded);
        pult.close();
    }

    @Test
    void feedbackGoesOutAsNumberedPacketsSignedWithMd5OfBodyAndSalt() throws Exception {
        try (PluginRequests plugin = new PluginRequests(true)) {
            assertEquals(200, plugin.sys("POST", "pult/feedback", "{\"mark\":5,\"wish\":\"nice\",\"contacts\":\"me\"}").status());
            assertEquals(200, plugin.sys("POST", "pult/feedback", "{\"mark\":1,\"wish\":\"bad\",\"contacts\":\"me\"}").status());
            assertEquals(400, plugin.sys("POST", "pult/feedback", "{\"mark\":3,\"wish\":\"" + "w".repeat(501) + "\"}").status());

            List<PultServer.Packet> packets = pult.getPackets();
            assertEquals(2, packets.size());
            assertEquals(List.of(1L, 2L), packets.stream().map(PultServer.Packet::pn).toList());
            assertEquals(packets.get(0).id(), packets.get(1).id());
            for (PultServer.Packet packet : packets) {
                assertEquals(md5(packet.body() + "<HASH_SALT>"), packet.hash());
            }
            assertTrue(packets.get(1).body().contains("\"wishList\":{\"mark\":1,\"wish\":\"bad\""), packets.get(1).body());
        }
    }

    @Test
    void availableReportsWhetherThePultPageAnswers() throws Exception {
        try (PluginRequests plugin = new PluginRequests(true)) {
            assertEquals("{\"pultState\":\"AVAILABLE\"}", plugin.sys("GET", "pult/available", null).text());

            setStatic(PultClient.class, "lastCheck", new Date(0L));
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

            assertEquals(200, plugin.sys("POST", "pult/statistics", "{\"deviceInfo\":{\"os\":\"linux\"},\"operation\":\"open\"}").status());
            Thread.sleep(500);
            assertEquals(1, pult.getPackets().size(), "the job already exists, so nothing is sent before its next run");
        }
    }

    @Test
    void statisticsSwitchedOffInSettingsSendNothing() throws Exception {
        String url = "jdbc:h2:mem:" + UUID.randomUUID();
        try (AnsHost host = new AnsHost(url, "admin", true)) {
            try (var connection = DriverManager.getConnection(url)) {
                connection.createStatement().execute("INSERT INTO HOST_SETTINGS VALUES ('dont_send_statistics', '1')");
            }
            assertEquals(200, host.request(ServiceType.SYS, "POST", "pult/actions", "{\"action\":\"login\"}").status());
            assertEquals(200, host.request(ServiceType.SYS, "POST", "pult/statistics", "{\"operation\":\"open\"}").status());
            Thread.sleep(500);
            assertEquals(0, pult.getPackets().size());
        }
    }

    private List<PultServer.Packet> awaitPackets(int count) throws InterruptedException {
        for (int i = 0; i < 100 && pult.getPackets().size() < count; i++) {
            Thread.sleep(50);
        }
        assertEquals(count, pult.getPackets().size());
        return pult.getPackets();
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    private static Object setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, value);
        return old;
    }
}
