package com.e1c.g5rt.ans.core.auth.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5.rt.http.HttpAbsoluteUri;
import com.e1c.g5rt.appengine.ans.runtime.spi.AllowedUsersInfo;
import com.e1c.g5rt.standin.host.AnsHost;
import com.e1c.g5rt.standin.host.PluginRequests;
import com.e1c.g5rt.standin.infobase.InfobaseServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Login and logout against the remote infobase (the stand-in on loopback) in the application-URL mode. */
public class AuthHttpHandlerTest {

    static String login(String user, String password) {
        return "{\"login\":\"" + user + "\",\"password\":\"" + password + "\"}";
    }

    static PluginRequests remote(InfobaseServer infobase) {
        PluginRequests plugin = new PluginRequests(true);
        plugin.host.requestServices().setUri(HttpAbsoluteUri.fromUriString("http://127.0.0.1:" + infobase.getPort() + "/"));
        return plugin;
    }

    /** The settings' schema list: one schema "demo" on the infobase, which also provides the users. */
    static String demoSchema(InfobaseServer infobase) {
        return "\"schemas\":[{\"id\":\"demo\",\"type\":\"v8\",\"name\":\"Demo\",\"description\":\"\","
                + "\"url\":\"http://127.0.0.1:" + infobase.getPort() + "/\",\"isUserProvider\":true,\"isActive\":true}]";
    }

    /** A session opened at the infobase itself, as its own client would open it. */
    public static String infobaseSession(InfobaseServer infobase, String user) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + infobase.getPort() + "/ans/data/loginUser"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes()))
                .POST(HttpRequest.BodyPublishers.ofString("{}")).build();
        String body = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
        return body.replaceAll(".*\"ansSession\":\"([^\"]+)\".*", "$1");
    }

    @Test
    void loginChecksTheUserAtTheInfobaseAndTheCookieCarriesTheSession() throws Exception {
        try (InfobaseServer infobase = new InfobaseServer(0); PluginRequests plugin = remote(infobase)) {
            AnsHost.Response refused = plugin.sys("POST", "login", login("admin", "wrong"), "User-Agent", "A");
            assertEquals(401, refused.status(), refused.text());
            assertEquals(401, plugin.sys("GET", "bootstrap", null, "User-Agent", "A").status());
            assertEquals(405, plugin.sys("GET", "login", null).status());

            AnsHost.Response ok = plugin.sys("POST", "login", login("admin", "admin"), "User-Agent", "A");
            assertEquals(200, ok.status(), ok.text());
            String cookie = ok.headers().get("Set-Cookie").get(0);
            assertTrue(cookie.startsWith("auth_token_=") && cookie.contains("HttpOnly"), cookie);

            String bootstrap = plugin.sys("GET", "bootstrap", null, "User-Agent", "A").text();
            assertTrue(bootstrap.contains("\"fullName\":\"Администратор\"") && bootstrap.contains("\"isAdmin\":true"), bootstrap);
            // The token is bound to the browser that logged in.
            assertEquals(401, plugin.sys("GET", "bootstrap", null, "User-Agent", "B").status());

            // A token encrypted with another store's key is not accepted.
            try (PluginRequests other = remote(infobase)) {
                assertEquals(401, other.sys("GET", "bootstrap", null, "User-Agent", "A",
                        "Cookie", cookie.split(";", 2)[0]).status());
            }
        }
    }

    @Test
    void logoutEndsTheInfobaseSessionAndExpiresTheCookies() throws Exception {
        try (InfobaseServer infobase = new InfobaseServer(0); PluginRequests plugin = remote(infobase)) {
            String session = infobaseSession(infobase, "admin");
            // An infobase session cookie logs the browser in without a password.
            assertEquals(200, plugin.sys("GET", "bootstrap", null, "Cookie", "vrs_ans_session=" + session).status());
            assertEquals(200, plugin.api("GET", "auth?session=" + session, null).status());

            AnsHost.Response out = plugin.sys("POST", "logout", null);
            assertEquals(200, out.status());
            assertTrue(out.headers().get("Set-Cookie").stream().allMatch(c -> c.contains("=;")), out.headers().toString());
            assertEquals(401, plugin.sys("GET", "bootstrap", null).status());
            assertEquals(401, plugin.api("GET", "auth?session=" + session, null).status());
        }
    }

    @Test
    void allowedUsersDecideWhoIsAdmin() throws Exception {
        try (InfobaseServer infobase = new InfobaseServer(0); PluginRequests plugin = remote(infobase)) {
            // The host's list applies to a named schema too.
            plugin.host.requestServices().saveConnectionSettings("{" + demoSchema(infobase) + "}");
            assertEquals(AllowedUsersInfo.DEFAULT, plugin.host.requestServices().getAllowedUsers());
            plugin.host.requestServices().setAllowedUsers(new AllowedUsersInfo(List.of("user"), false));
            assertEquals(200, plugin.sys("POST", "login", login("user", "user")).status());
            assertTrue(plugin.sys("GET", "bootstrap", null).text().contains("\"isAdmin\":true"));
            assertEquals(200, plugin.sys("POST", "login", login("admin", "admin")).status());
            assertTrue(plugin.sys("GET", "bootstrap", null).text().contains("\"isAdmin\":false"));

            plugin.host.requestServices().setAllowedUsers(new AllowedUsersInfo(List.of("user"), true));
            assertEquals(200, plugin.sys("POST", "login", login("admin", "admin")).status());
            assertTrue(plugin.sys("GET", "bootstrap", null).text().contains("\"isAdmin\":true"));
        }
    }

    @Test
    void jwtModeSignsATokenThatLaterRequestsVerify() throws Exception {
        try (InfobaseServer infobase = new InfobaseServer(0); PluginRequests plugin = remote(infobase)) {
            plugin.host.requestServices().saveConnectionSettings("{\"authType\":\"jwt\",\"jwtSettings\":{\"issuer\":\"ans\","
                    + "\"keyInformation\":\"secret\",\"recipients\":[],\"lifeTime\":600}," + demoSchema(infobase) + "}");
            AnsHost.Response ok = plugin.sys("POST", "login", login("admin", "admin"));
            assertEquals(200, ok.status(), ok.text());
            assertTrue(ok.headers().get("Set-Cookie").get(0).startsWith("auth_token_demo="));
            assertEquals(200, plugin.sys("GET", "bootstrap", null).status());
        }
    }
}
