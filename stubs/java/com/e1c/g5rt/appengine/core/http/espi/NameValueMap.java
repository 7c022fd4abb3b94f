// Stand-in for the host's header, query-parameter and cookie collections of an HTTP exchange.
package com.e1c.g5rt.appengine.core.http.espi;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.e1c.g5.rt.http.IQueryOptions;

public class NameValueMap implements IQueryOptions {
    private final Map<String, List<String>> values;

    /** Header maps look names up case-insensitively; parameter and cookie maps do not. */
    public NameValueMap(boolean ignoreCase) {
        values = ignoreCase ? new TreeMap<>(String.CASE_INSENSITIVE_ORDER) : new LinkedHashMap<>();
    }

    /** Parses "a=1&b=x%20y" (URL-decoded); null or empty gives an empty map. */
    public static NameValueMap parseQuery(String query) {
        NameValueMap map = new NameValueMap(false);
        if (query != null) {
            for (String pair : query.split("&")) {
                if (!pair.isEmpty()) {
                    int eq = pair.indexOf('=');
                    String name = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    map.add(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    /** Parses Cookie header values "a=1; b=2". */
    public static NameValueMap parseCookies(List<String> headerValues) {
        NameValueMap map = new NameValueMap(false);
        for (String header : headerValues) {
            for (String pair : header.split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    String value = pair.substring(eq + 1).trim();
                    if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                        value = value.substring(1, value.length() - 1);
                    }
                    map.add(pair.substring(0, eq).trim(), value);
                }
            }
        }
        return map;
    }

    /** All values of the name joined by "," (the HTTP header combining rule), or null when absent. */
    @Override
    public String get(String name) {
        List<String> list = values.get(name);
        return list == null ? null : String.join(",", list);
    }

    @Override
    public boolean contains(String name) {
        return values.containsKey(name);
    }

    public void set(String name, Object value) {
        values.put(name, new ArrayList<>(List.of(String.valueOf(value))));
    }

    public void add(String name, Object value) {
        values.computeIfAbsent(name, k -> new ArrayList<>()).add(String.valueOf(value));
    }

    public Map<String, List<String>> asMap() {
        return values;
    }
}
