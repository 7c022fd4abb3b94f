package com.e1c.g5rt.standin.host;

import com.e1c.g5rt.appengine.ans.runtime.spi.IAnalyticsRequestServicesProvider.ServiceType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Runs requests through the plug-in as the stand-in host joins it, in memory (no sockets), on a fresh
 * in-memory H2 database; cookies set by a response are sent with the later requests, as a browser would.
 * <pre>
 * try (PluginRequests plugin = new PluginRequests(true)) {
 *     AnsHost.Response r = plugin.sys("POST", "ui_log/x", "{}");
 *     plugin.api("GET", "objects?id=" + id, null, "Header", "value");
 *     plugin.host.runMigrationsIfNeeded();
 * }
 * </pre>
 */
public final class PluginRequests implements AutoCloseable {
    public final AnsHost host;
    /**
     * Keeps cookies in the order they were first set, so the Cookie header is stable.
     */
    private final Map<String, String> cookies = new LinkedHashMap<>();

    /** @param admin what the host's RuntimeInfo.isAdmin answers */
    public PluginRequests(boolean admin) {
        // A uniquely named in-memory database per instance, so tests never see each other's data.
        host = new AnsHost("jdbc:h2:mem:" + UUID.randomUUID(), "admin", admin);
    }

    /** A request to the SYS service; the path is relative to /ans/sys/ and may carry a query. */
    public AnsHost.Response sys(String method, String pathAndQuery, String body, String... headers) {
        return send(ServiceType.SYS, method, pathAndQuery, body, headers);
    }

    /** A request to the API services; the path is relative to /ans/api/. */
    public AnsHost.Response api(String method, String pathAndQuery, String body, String... headers) {
        return send(ServiceType.API, method, pathAndQuery, body, headers);
    }

    private AnsHost.Response send(ServiceType type, String method, String pathAndQuery, String body, String... headers) {
        // Headers are name/value pairs; copied because List.of gives an unmodifiable list.
        List<String> all = new ArrayList<>(List.of(headers));
        if (!cookies.isEmpty()) {
            all.add("Cookie");
            // Sent as one header, e.g. "a=1; b=2".
            all.add(String.join("; ", cookies.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).toList()));
        }
        AnsHost.Response response = host.request(type, method, pathAndQuery, body, all.toArray(new String[0]));
        for (String cookie : response.headers().getOrDefault("Set-Cookie", List.of())) {
            // Attributes after the first ";", such as Path, are ignored.
            String pair = cookie.split(";", 2)[0];
            int eq = pair.indexOf('=');
            // A cookie with no "=" or with an empty value removes the stored one; "sid=; Path=/"
            // removes sid.
            if (eq < 0 || eq == pair.length() - 1) {
                cookies.remove(eq < 0 ? pair : pair.substring(0, eq));
            } else {
                // The value is everything after the first "=", so "a=b=c" stores "b=c" under "a".
                cookies.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return response;
    }

    @Override
    public void close() throws Exception {
        host.close();
    }
}
