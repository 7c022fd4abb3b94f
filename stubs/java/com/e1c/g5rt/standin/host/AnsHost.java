// Stand-in for the application host: finds the analytics plug-in with ServiceLoader, builds its root
// graph once, hands it the host's objects with every request, runs its jobs, and serves its SYS and
// API services (plus a few routes of the host's own under /host/) over loopback HTTP.
package com.e1c.g5rt.standin.host;

import com.e1c.g5.rt.http.HttpAbsoluteUri;
import com.e1c.g5.rt.http.HttpMethod;
import com.e1c.g5.rt.http.errors.HttpErrorException;
import com.e1c.g5.treesql.execution.ITreeSqlConnectionTempTablesManager;
import com.e1c.g5.treesql.execution.ITreeSqlExecutor;
import com.e1c.g5rt.appengine.ans.espi.ConnectionSource;
import com.e1c.g5rt.appengine.ans.runtime.api.AppEngineRuntime;
import com.e1c.g5rt.appengine.ans.runtime.api.JobScheduler;
import com.e1c.g5rt.appengine.ans.runtime.api.RuntimeInfo;
import com.e1c.g5rt.appengine.ans.runtime.spi.AllowedUsersInfo;
import com.e1c.g5rt.appengine.ans.runtime.spi.AnalyticsCommandServices;
import com.e1c.g5rt.appengine.ans.runtime.spi.AnalyticsDataStatus;
import com.e1c.g5rt.appengine.ans.runtime.spi.AnalyticsInfoServices;
import com.e1c.g5rt.appengine.ans.runtime.spi.AnalyticsRequestServices;
import com.e1c.g5rt.appengine.ans.runtime.spi.AnalyticsService;
import com.e1c.g5rt.appengine.ans.runtime.spi.AnalyticsServices;
import com.e1c.g5rt.appengine.ans.runtime.spi.IAnalyticsRequestServicesProvider;
import com.e1c.g5rt.appengine.ans.runtime.spi.IAnalyticsRequestServicesProvider.ScopedRequestConfig;
import com.e1c.g5rt.appengine.ans.runtime.spi.IAnalyticsRequestServicesProvider.ServiceType;
import com.e1c.g5rt.appengine.ans.runtime.spi.ServicesSource;
import com.e1c.g5rt.appengine.core.backgroundjob.espi.IBackgroundJobService;
import com.e1c.g5rt.appengine.core.binary.BinaryStore;
import com.e1c.g5rt.appengine.core.binary.BinaryWriter;
import com.e1c.g5rt.appengine.core.binary.MemoryBinaryStore;
import com.e1c.g5rt.appengine.core.datalayer.runtime.DataContext;
import com.e1c.g5rt.appengine.core.datalayer.runtime.DataLayerListener;
import com.e1c.g5rt.appengine.core.entity.runtime.EntityRuntime;
import com.e1c.g5rt.appengine.core.http.espi.HttpExchange;
import com.e1c.g5rt.appengine.core.http.espi.IServerHttpResponse;
import com.e1c.g5rt.appengine.core.runtime.api.RuntimeContext;
import com.e1c.g5rt.appengine.core.runtime.api.transaction.TransactionManager;
import com.e1c.g5rt.appengine.core.runtime.espi.IContainerInfoProvider;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.ScheduledJobs;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.appengine.core.variant.shared.identity.IPrincipal;
import com.e1c.g5rt.appliedobjects.httpclient.api.IHttpClient;
import com.e1c.g5rt.appliedobjects.httpclient.api.JdkHttpClient;
import com.e1c.g5rt.standin.infobase.InfobaseServer;
import com.e1c.g5rt.standin.pult.PultServer;
import com.e1c.g5rt.standin.tiles.BlankTileServer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings (system properties): {@code ans.host.port} (8080; 0 = any free port), {@code ans.host.db}
 * (JDBC URL, {@code jdbc:h2:./data/ans}), {@code ans.host.admin} (true), {@code ans.host.user} (admin),
 * {@code ans.host.standins} (false: when true, the pult, tile and infobase stand-ins start on loopback too).
 */
public final class AnsHost implements AutoCloseable {
    public static final String SYS_PREFIX = "/ans/sys/";
    public static final String API_PREFIX = "/ans/api/";
    public static final String HOST_PREFIX = "/host/";

    private static final Logger LOG = LoggerFactory.getLogger(AnsHost.class);
    private static final ObjectMapper JSON = new ObjectMapper();

    /** The host objects of a request; each getter is named after the host's slot, not the value it holds. */
    private record Config(ConnectionSource getApplication, ITreeSqlExecutor getExecutor, TransactionManager getLocale,
            ITreeSqlConnectionTempTablesManager getTimeZone, DataContext getSession, EntityRuntime getTransactionManager,
            Set<DataLayerListener> getUser, RuntimeContext getEventLog, BinaryStore getSettings, BinaryWriter getMetadata,
            IPrincipal getInfoBase, AppEngineRuntime getSecurityContext, G5ApplicationId getScope, JobScheduler getTenant,
            ScheduledJobs getDataArea, IBackgroundJobService getJobContext, IHttpClient getParameters,
            IContainerInfoProvider getAttributes, RuntimeInfo getProperties) implements ScopedRequestConfig {
    }

    /** One exchange's response as copied out of the plug-in. */
    public record Response(int status, Map<String, List<String>> headers, byte[] body) {
        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    private final IAnalyticsRequestServicesProvider provider;
    private final AnalyticsServices services;
    private final HostConnectionSource connectionSource;
    private final HostJobs jobs;
    private final Config config;
    private final List<AutoCloseable> resources = new ArrayList<>();
    private HttpServer server;

    public AnsHost(String jdbcUrl, String user, boolean admin) {
        ServicesSource source = ServiceLoader.load(ServicesSource.class).findFirst()
                .orElseThrow(() -> new IllegalStateException("No ServicesSource plug-in on the class path"));
        provider = ServiceLoader.load(IAnalyticsRequestServicesProvider.class).findFirst()
                .orElseThrow(() -> new IllegalStateException("No IAnalyticsRequestServicesProvider plug-in on the class path"));
        say("plug-in found: " + source.getClass().getName() + ", " + provider.getClass().getName());
        services = source.getServices();
        connectionSource = new HostConnectionSource(jdbcUrl);
        jobs = new HostJobs(this::findJob);
        resources.add(jobs);
        resources.add(connectionSource);
        MemoryBinaryStore binaries = new MemoryBinaryStore();
        G5ApplicationId application = new G5ApplicationId() {
        };
        IPrincipal principal = new IPrincipal() {
            @Override
            public Identity identity() {
                return new Identity(user, "host");
            }

            @Override
            public String presentation() {
                return user;
            }
        };
        config = new Config(connectionSource, connectionSource.getExecutor(), new TransactionManager() {
        }, new ITreeSqlConnectionTempTablesManager() {
        }, new DataContext() {
        }, (type, id) -> id, Set.of(), () -> application, binaries, binaries, principal, new AppEngineRuntime() {
        }, application, jobs, new ScheduledJobs() {
        }, jobs, new JdkHttpClient(), () -> "stand-in host 1.0", () -> admin);
    }

    /** Starts the host as the settings say and serves until the process ends. */
    public static void main(String[] args) throws IOException {
        if (Boolean.parseBoolean(System.getProperty("ans.host.standins", "false"))) {
            startStandIns();
        }
        AnsHost host = new AnsHost(System.getProperty("ans.host.db", "jdbc:h2:./data/ans"),
                System.getProperty("ans.host.user", "admin"),
                Boolean.parseBoolean(System.getProperty("ans.host.admin", "true")));
        host.runMigrationsIfNeeded();
        int port = host.serve(Integer.getInteger("ans.host.port", 8080));
        say("serving on http://127.0.0.1:" + port + " (" + SYS_PREFIX + ", " + API_PREFIX + ", " + HOST_PREFIX + ")");
    }

    /** Starts the loopback stand-ins of the outside servers; the pult URL is set before the plug-in first reads it. */
    private static void startStandIns() throws IOException {
        PultServer pult = new PultServer(0);
        System.setProperty("ans.pult.url", "http://127.0.0.1:" + pult.getPort());
        BlankTileServer tiles = new BlankTileServer(0);
        InfobaseServer infobase = new InfobaseServer(0);
        say("pult stand-in on http://127.0.0.1:" + pult.getPort() + "; tile stand-in on http://127.0.0.1:" + tiles.getPort()
                + "/{z}/{x}/{y}.png; infobase stand-in (schema URL) http://127.0.0.1:" + infobase.getPort() + "/");
    }

    /** A job of the plug-in, found as the host finds it: through the plug-in's background-job provider. */
    private com.e1c.g5rt.appengine.core.backgroundjob.spi.BackgroundJob findJob(String typeId) {
        return provider.getBackgroundJobProvider(services, config).findService(typeId);
    }

    /** The plug-in's settings services, as the host asks for them on each use. */
    public AnalyticsRequestServices requestServices() {
        return provider.getRequestServices(services, config);
    }

    public AnalyticsCommandServices commandServices() {
        return provider.getCommandServices(services, config);
    }

    public AnalyticsInfoServices infoServices() {
        return provider.getInfoServices(services, config);
    }

    /** The scheduler that holds the plug-in's scheduled jobs. */
    public JobScheduler jobScheduler() {
        return jobs;
    }

    /**
     * Starts a new application's data (the host's locale, an empty password; nothing once a version is
     * stored), then asks the plug-in for its data status and runs all migrations when it needs conversion.
     */
    public AnalyticsDataStatus runMigrationsIfNeeded() {
        AnalyticsCommandServices commands = commandServices();
        commands.reinitialize(Locale.getDefault().getLanguage(), "");
        AnalyticsDataStatus status = commands.getDataStatus();
        say("data status: " + status);
        if (status == AnalyticsDataStatus.NEEDS_CONVERSION) {
            commands.runAllMigrations();
            say("migrations run; data status now " + commands.getDataStatus());
        }
        return status;
    }

    /** Runs one exchange through the plug-in's services of the type: the first that matches handles it. */
    public IServerHttpResponse dispatch(ServiceType type, HttpExchange exchange) {
        try {
            AnalyticsService service = provider.getServices(type, services, config).stream()
                    .filter(s -> s.matches(exchange)).findFirst().orElse(null);
            if (service == null) {
                exchange.response().setStatusCode(404);
            } else {
                service.handle(exchange);
            }
        } catch (HttpErrorException e) {
            fail(exchange, e.status(), e);
        } catch (RuntimeException e) {
            fail(exchange, 500, e);
        }
        return exchange.response();
    }

    /**
     * In-memory request without sockets: {@code pathAndQuery} is relative to the service prefix, e.g.
     * {@code "objects?id=1"}; {@code headers} are name/value pairs.
     */
    public Response request(ServiceType type, String method, String pathAndQuery, String body, String... headers) {
        int q = pathAndQuery.indexOf('?');
        Map<String, List<String>> headerMap = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (int i = 0; i + 1 < headers.length; i += 2) {
            headerMap.computeIfAbsent(headers[i], k -> new ArrayList<>()).add(headers[i + 1]);
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        headerMap.putIfAbsent("Content-Length", List.of(String.valueOf(bytes.length)));
        String prefix = type == ServiceType.SYS ? SYS_PREFIX : API_PREFIX;
        HttpExchange exchange = new HttpExchange(HttpMethod.valueOf(method), q < 0 ? pathAndQuery : pathAndQuery.substring(0, q),
                q < 0 ? null : pathAndQuery.substring(q + 1), headerMap,
                new ByteArrayInputStream(bytes),
                HttpAbsoluteUri.fromUriString("http://127.0.0.1" + prefix.substring(0, prefix.length() - 1)));
        return toResponse(dispatch(type, exchange));
    }

    /** Serves on 127.0.0.1 (port 0 = any free port); returns the port. */
    public int serve(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(SYS_PREFIX, ex -> serve(ex, ServiceType.SYS, SYS_PREFIX));
        server.createContext(API_PREFIX, ex -> serve(ex, ServiceType.API, API_PREFIX));
        server.createContext(HOST_PREFIX, this::serveHost);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        return server.getAddress().getPort();
    }

    @Override
    public void close() throws Exception {
        if (server != null) {
            server.stop(0);
            ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
        }
        for (AutoCloseable resource : resources) {
            resource.close();
        }
    }

    private void serve(com.sun.net.httpserver.HttpExchange ex, ServiceType type, String prefix) throws IOException {
        try (ex) {
            HttpMethod method;
            try {
                method = HttpMethod.valueOf(ex.getRequestMethod());
            } catch (IllegalArgumentException e) {
                send(ex, new Response(405, Map.of(), new byte[0]));
                return;
            }
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null) {
                host = "127.0.0.1:" + ex.getLocalAddress().getPort();
            }
            HttpExchange exchange = new HttpExchange(method, ex.getRequestURI().getPath().substring(prefix.length()),
                    ex.getRequestURI().getRawQuery(), ex.getRequestHeaders(), ex.getRequestBody(),
                    HttpAbsoluteUri.fromUriString("http://" + host + prefix.substring(0, prefix.length() - 1)));
            send(ex, toResponse(dispatch(type, exchange)));
        }
    }

    /** The host's own routes over the services it calls itself (request, command and info services). */
    private void serveHost(com.sun.net.httpserver.HttpExchange ex) throws IOException {
        try (ex) {
            String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath().substring(HOST_PREFIX.length());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Object result;
            try {
                AnalyticsRequestServices settings = requestServices();
                switch (route) {
                    case "GET url" -> result = settings.getUri() == null ? null : settings.getUri().toString();
                    case "PUT url" -> {
                        settings.setUri(HttpAbsoluteUri.fromUriString(body.trim()));
                        result = null;
                    }
                    case "GET connection-settings" -> result = JSON.readTree(settings.getConnectionSettings());
                    case "PUT connection-settings" -> {
                        settings.saveConnectionSettings(body);
                        result = null;
                    }
                    case "GET allowed-users" -> result = settings.getAllowedUsers();
                    case "PUT allowed-users" -> {
                        AllowedUsers users = JSON.readValue(body, AllowedUsers.class);
                        settings.setAllowedUsers(new AllowedUsersInfo(users.users(), users.allowedForAdmins()));
                        result = null;
                    }
                    case "GET data-status" -> result = commandServices().getDataStatus();
                    case "POST migrations" -> {
                        commandServices().runAllMigrations();
                        result = commandServices().getDataStatus();
                    }
                    case "GET used-blobs" -> result = infoServices().getUsedBlobIds().stream()
                            .map(Object::toString).toList();
                    default -> {
                        send(ex, new Response(404, Map.of(), ("No host route " + route).getBytes(StandardCharsets.UTF_8)));
                        return;
                    }
                }
            } catch (Exception e) {
                LOG.error("Host route {} failed", route, e);
                send(ex, new Response(500, Map.of(), String.valueOf(e).getBytes(StandardCharsets.UTF_8)));
                return;
            }
            send(ex, result == null ? new Response(204, Map.of(), new byte[0])
                    : new Response(200, Map.of("Content-Type", List.of("application/json; charset=UTF-8")), JSON.writeValueAsBytes(result)));
        }
    }

    private static void say(String line) {
        System.out.println("[host] " + line);
    }

    private record AllowedUsers(List<String> users, boolean allowedForAdmins) {
    }

    private static void fail(HttpExchange exchange, int status, RuntimeException e) {
        LOG.error("Request {} failed", exchange.path().toAbsolutePathString(), e);
        exchange.response().setStatusCode(status);
        try {
            exchange.response().content().write(String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            // The response is in memory.
        }
    }

    private static Response toResponse(IServerHttpResponse response) {
        Map<String, List<String>> headers = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        headers.putAll(response.headers().asMap());
        if (response.getContentType() != null) {
            headers.put("Content-Type", List.of(response.getContentType().toString()));
        }
        return new Response(response.getStatusCode(), headers, response.getBody());
    }

    private static void send(com.sun.net.httpserver.HttpExchange ex, Response response) throws IOException {
        response.headers().forEach((name, values) -> values.forEach(v -> ex.getResponseHeaders().add(name, v)));
        boolean empty = response.body().length == 0;
        ex.sendResponseHeaders(response.status(), empty ? -1 : response.body().length);
        if (!empty) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(response.body());
            }
        }
    }
}
