// Stand-in for an external map tile server (the URL templates of tileServer objects): a loopback HTTP
// server answering every tile request /.../{z}/{x}/{y}[.png] with a blank 256x256 PNG. Use
// http://127.0.0.1:<port>/{z}/{x}/{y}.png as the light/dark url of a tile server object.
package com.e1c.g5rt.standin.tiles;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class BlankTileServer implements AutoCloseable {
    private static final Pattern TILE_PATH = Pattern.compile(".*/\\d+/\\d+/\\d+(\\.png)?");

    private final byte[] blankTile;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    /** Binds 127.0.0.1 on the given port (0 = any free port) and starts serving. */
    public BlankTileServer(int port) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB), "png", png);
        blankTile = png.toByteArray();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Paths of the tile requests served so far. */
    public List<String> getRequests() {
        return List.copyOf(requests);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            if (!exchange.getRequestMethod().equals("GET") || !TILE_PATH.matcher(path).matches()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            requests.add(path);
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, blankTile.length);
            exchange.getResponseBody().write(blankTile);
        }
    }
}
