// Stand-in for the remote infobase HTTP service that the plug-in calls at <schema url>ans/data/<op> (HttpDataService).
package com.e1c.g5rt.standin.infobase;

import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A loopback server answering every path that ends in {@code /ans/data/<op>} (or {@code /hs/dd/<op>}) from its
 * data file (default: the resource {@code /standin/infobase.json}): metadata V1 ({@code metainfo},
 * {@code metaobjects}) and V2 ({@code meta_info2}, {@code meta_objects2}), {@code depth}, record counts
 * ({@code data} with {@code SELECT COUNT(1) FROM <table>}), {@code version}, {@code loginUser}/{@code user}/
 * {@code logout}, {@code sendref}/{@code open_obj_data} and {@code tasks} (DELETE). It does not run the query
 * language: {@code query} gets an empty result with its timings, and the received text is logged. The data file's
 * {@code delays} ({@code {"<op>": millis}}) make an operation that slow, as a busy infobase would be. Every request
 * must carry {@code Authorization: Basic} of a user of the data file, an {@code ans-session} from
 * {@code loginUser}, or a Bearer token whose {@code sub} names such a user (its signature is not checked);
 * otherwise 401. A schema's URL is {@code http://127.0.0.1:<port>/}.
 */
public class InfobaseServer implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(InfobaseServer.class);
    /** The client uses a schema URL ending in /ans/data/ or /hs/dd/ as is and appends ans/data/ to any other. */
    private static final Pattern OP = Pattern.compile(".*/(?:ans/data|hs/dd)/([^/]+)", Pattern.CASE_INSENSITIVE);
    /** The lists of a {@code metaobjects} reply; the client needs all of them present. */
    private static final String[] KINDS = {"AccountingRegisters", "AccumulationRegisters", "InformationRegisters",
            "CalculationRegisters", "Catalogs", "Documents", "ChartsOfAccounts", "ChartsOfCalculationTypes",
            "ChartsOfCharacteristicTypes", "BusinessProcesses", "ExternalDataSources", "DocumentJournals", "Tasks",
            "Enums", "ExchangePlans", "CommonAttributes"};
    private static final Pattern COUNT = Pattern.compile("SELECT COUNT\\(1\\) FROM ([^\\s()]+)");

    private final JsonMapper json = JsonMapper.builder().enable(JsonReadFeature.ALLOW_JAVA_COMMENTS).build();
    private final JsonNode data;
    /** The V1 objects in index order, each as {kind, object}. */
    private final List<Map.Entry<String, JsonNode>> objects = new ArrayList<>();
    private final Map<String, JsonNode> sessions = new ConcurrentHashMap<>();
    private final List<String> queries = new CopyOnWriteArrayList<>();
    private final List<String> openedReferences = new CopyOnWriteArrayList<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    /** Serves the bundled data file on 127.0.0.1:port (0 = any free port). */
    public InfobaseServer(int port) throws IOException {
        this(port, InfobaseServer.class.getResourceAsStream("/standin/infobase.json"));
    }

    public InfobaseServer(int port, Path dataFile) throws IOException {
        this(port, Files.newInputStream(dataFile));
    }

    private InfobaseServer(int port, InputStream in) throws IOException {
        try (in) {
            data = json.readTree(in);
        }
        for (String kind : KINDS) {
            data.path("metaobjects").path(kind).forEach(o -> objects.add(Map.entry(kind, o)));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "infobase");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Query texts received by {@code query}, decoded, in arrival order. */
    public List<String> getQueries() {
        return List.copyOf(queries);
    }

    /** Every authenticated request as {@code "<method> <op> <body>"}, in arrival order. */
    public List<String> getRequests() {
        return List.copyOf(requests);
    }

    /** References received by {@code sendref} and {@code open_obj_data}. */
    public List<String> getOpenedReferences() {
        return List.copyOf(openedReferences);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            Matcher m = OP.matcher(path);
            if (!m.matches()) {
                reply(ex, 404, "text/plain", "not found: " + path);
                return;
            }
            String op = m.group(1);
            String session = ex.getRequestHeaders().getFirst("ans-session");
            JsonNode user = session != null ? sessions.get(session)
                    : authenticate(ex.getRequestHeaders().getFirst("Authorization"));
            if (user == null) {
                ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"infobase\"");
                reply(ex, 401, "text/plain", "unauthorized");
                return;
            }
            byte[] bytes = ex.getRequestBody().readAllBytes();
            JsonNode body = bytes.length == 0 ? json.createObjectNode() : json.readTree(bytes);
            requests.add(ex.getRequestMethod() + " " + op + " " + body);
            Thread.sleep(data.path("delays").path(op).asLong());
            Object answer;
            try {
                answer = answer(op, ex.getRequestMethod(), body, user, session, ex.getRequestURI().getRawQuery());
            } catch (IllegalArgumentException e) {
                reply(ex, 400, "text/plain", e.getMessage());
                return;
            }
            if (answer == null) {
                reply(ex, 404, "text/plain", "unknown operation: " + op);
                return;
            }
            reply(ex, 200, "application/json", json.writeValueAsString(answer));
        } catch (RuntimeException | IOException | InterruptedException e) {
            LOG.error("infobase stand-in failed", e);
            reply(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    private Object answer(String op, String method, JsonNode body, JsonNode user, String session, String params) {
        JsonNode cfg = data.path("configuration");
        switch (op) {
            case "metainfo":
                return Map.of("version", cfg.path("version"), "configuration", cfg, "count", objects.size());
            case "metaobjects": {
                ObjectNode out = json.createObjectNode();
                for (String kind : KINDS) {
                    out.putArray(kind);
                }
                int end = Math.min(body.path("end").asInt(), objects.size());
                for (int i = Math.max(body.path("start").asInt(), 0); i < end; i++) {
                    ((ArrayNode) out.get(objects.get(i).getKey())).add(objects.get(i).getValue());
                }
                return out;
            }
            case "meta_info2": {
                String lang = cfg.path("locale").asText();
                return Map.of("name", cfg.path("name"), "synonym", Map.of(lang, cfg.path("synonym")),
                        "version", cfg.path("version"), "scriptVariant", lang.equals("ru") ? 1 : 0,
                        "defaultLanguage", lang, "languages", data.path("languages"),
                        "internalConfigVersion", cfg.path("version"), "tablesCount", data.path("tables").size());
            }
            case "meta_objects2": {
                JsonNode tables = data.path("tables");
                ArrayNode out = json.createArrayNode();
                int end = Math.min(body.path("end").asInt(), tables.size());
                for (int i = Math.max(body.path("start").asInt(), 0); i < end; i++) {
                    out.add(tables.get(i));
                }
                return out;
            }
            case "depth":
                return Map.of("depth", data.path("depth").path(body.path("objectName").asText()).asInt());
            case "data": {
                Matcher m = COUNT.matcher(body.path("query").asText().trim());
                if (!m.matches()) {
                    throw new IllegalArgumentException("the stand-in only counts records: " + body.path("query"));
                }
                return Map.of("data", List.of(List.of(data.path("records").path(m.group(1)).asInt())));
            }
            case "query": {
                long start = System.currentTimeMillis();
                String text = decode(body.path("query").asText());
                queries.add(text);
                LOG.info("query {}: args {}\n{}", params, decode(body.path("args").asText()), text);
                return Map.of("queryTime", 0, "serializationTime", 0,
                        "startProcessQueryTime", start, "stopProcessQueryTime", System.currentTimeMillis());
            }
            case "tasks":
                if (!method.equals("DELETE")) {
                    throw new IllegalArgumentException("tasks takes DELETE");
                }
                LOG.info("cancel queries {}", body);
                return Map.of();
            case "version":
                return Map.of("platformVersion", data.path("platformVersion"),
                        "adapterVersion", data.path("adapterVersion"), "configurationName", cfg.path("name"),
                        "configurationVersion", cfg.path("version"), "isECSRegistered", data.path("isECSRegistered"));
            case "loginUser": {
                String id = UUID.randomUUID().toString();
                sessions.put(id, user);
                return userView(user, id);
            }
            case "user":
                return userView(user, session != null ? session : "");
            case "logout":
                if (session != null) {
                    sessions.remove(session);
                }
                return Map.of();
            case "sendref":
                return open(List.of(body.path("reference")));
            case "open_obj_data": {
                List<JsonNode> refs = new ArrayList<>();
                body.path("objects").forEach(o -> refs.add(o.path("reference")));
                return open(refs);
            }
            default:
                return null;
        }
    }

    private Object open(List<JsonNode> refs) {
        for (JsonNode ref : refs) {
            if (ref.asText().isEmpty()) {
                throw new IllegalArgumentException("reference missing");
            }
            openedReferences.add(ref.asText());
            LOG.info("open object {}", ref.asText());
        }
        return Map.of();
    }

    private JsonNode userView(JsonNode user, String session) {
        ObjectNode out = user.deepCopy();
        out.remove("password");
        out.put("ansSession", session);
        out.set("adapterVersion", data.path("adapterVersion"));
        return out;
    }

    /** Basic (login and password of the data file) or Bearer (its payload's sub names a user). */
    private JsonNode authenticate(String header) {
        try {
            if (header != null && header.startsWith("Basic ")) {
                String[] lp = decode(header.substring(6).trim()).split(":", 2);
                return lp.length < 2 ? null : findUser(u -> u.path("username").asText().equals(lp[0])
                        && u.path("password").asText().equals(lp[1]));
            }
            if (header != null && header.startsWith("Bearer ")) {
                String[] parts = header.substring(7).trim().split("\\.");
                String sub = json.readTree(Base64.getUrlDecoder().decode(parts[1])).path("sub").asText();
                return findUser(u -> !sub.isEmpty() && (sub.equals(u.path("username").asText())
                        || sub.equals(u.path("email").asText()) || sub.equals(u.path("osUser").asText())));
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException | IOException e) {
            LOG.info("bad Authorization header: {}", e.toString());
        }
        return null;
    }

    private JsonNode findUser(Predicate<JsonNode> test) {
        for (JsonNode u : data.path("users")) {
            if (test.test(u)) {
                return u;
            }
        }
        return null;
    }

    private static String decode(String base64) {
        return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange ex, int status, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
