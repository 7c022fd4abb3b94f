// Stand-in for the feedback/statistics ("pult") server that PultClient posts packets to: a loopback
// HTTP server keeping (and logging) every received packet in memory and telling a sender whose client id is
// already in use by a copy of its installation (foundCopy). Point the client at it with
// -Dans.pult.url=http://127.0.0.1:<port>.
package com.e1c.g5rt.standin.pult;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PultServer implements AutoCloseable {
    private static final String PACKET_PREFIX = "/pult/v1/packet/";
    private static final String CHECK_PAGE = "/check/pult.html";
    private static final Logger LOG = LoggerFactory.getLogger(PultServer.class);

    /** One received packet: the path parts and the JSON body as sent. */
    public record Packet(String id, long pn, String hash, String body) {
    }

    private final List<Packet> packets = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    /** Binds 127.0.0.1 on the given port (0 = any free port) and starts serving. */
    public PultServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public List<Packet> getPackets() {
        return List.copyOf(packets);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (path.equals(CHECK_PAGE)) {
                reply(exchange, method.equals("GET") ? 200 : 405, "text/html", "<html><body>pult</body></html>");
            } else if (path.startsWith(PACKET_PREFIX)) {
                if (!method.equals("POST")) {
                    reply(exchange, 405, "text/plain", "POST only");
                    return;
                }
                String[] parts = path.substring(PACKET_PREFIX.length()).split("/");
                if (parts.length != 3 || !parts[1].matches("\\d+")) {
                    reply(exchange, 400, "text/plain", "expected /pult/v1/packet/{id}/{pn}/{hash}");
                    return;
                }
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Packet packet = new Packet(parts[0], Long.parseLong(parts[1]), parts[2], body);
                // A copy of an installation sends the same client id and packet numbers with other contents.
                boolean foundCopy = packets.stream().anyMatch(p -> p.id().equals(packet.id()) && p.pn() == packet.pn()
                        && !p.hash().equals(packet.hash()));
                packets.add(packet);
                LOG.info("packet {}/{}: {}", packet.id(), packet.pn(), body);
                reply(exchange, 200, "application/json", "{\"foundCopy\":" + foundCopy + "}");
            } else {
                reply(exchange, 404, "text/plain", "not found");
            }
        }
    }

    private static void reply(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
