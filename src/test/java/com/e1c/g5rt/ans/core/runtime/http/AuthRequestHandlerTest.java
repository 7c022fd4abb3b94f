/*
 * Checks the auth exchange against a local infobase server. A session opened there is traded
 * through GET auth for an auth_token response header, and that token then opens an api request
 * that fails without it. The second test shows that a token that does not parse is treated like no
 * token at all, on both the api and sys paths.
 */
package com.e1c.g5rt.ans.core.runtime.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.e1c.g5.rt.http.HttpAbsoluteUri;
import com.e1c.g5rt.ans.core.auth.http.AuthHttpHandlerTest;
import com.e1c.g5rt.standin.host.AnsHost;
import com.e1c.g5rt.standin.host.PluginRequests;
import com.e1c.g5rt.standin.infobase.InfobaseServer;

import org.junit.jupiter.api.Test;

class AuthRequestHandlerTest {
    @Test
    void infobaseSessionIsTradedForATokenThatOpensTheApi() throws Exception {
        // 0 is passed and the real port is read back with getPort, so the URL is built only after
        // the server is up.
        try (InfobaseServer infobase = new InfobaseServer(0); PluginRequests plugin = new PluginRequests(false)) {
            String url = "http://127.0.0.1:" + infobase.getPort() + "/";
            // The application URL set here is the one GET url returns once the token is accepted,
            // which the body comparison below checks.
            plugin.host.requestServices().setUri(HttpAbsoluteUri.fromUriString(url));
            String session = AuthHttpHandlerTest.infobaseSession(infobase, "user");

            AnsHost.Response traded = plugin.api("GET", "auth?session=" + session, null);
            assertEquals(200, traded.status(), traded.text());
            String token = traded.headers().get("auth_token").get(0);
            // Without the header the same caller gets 401, so the 200 body that follows comes from
            // the token alone.
            assertEquals(401, plugin.api("GET", "url", null).status());
            AnsHost.Response withToken = plugin.api("GET", "url", null, "auth_token", token);
            assertEquals("{\"url\":\"" + url + "\"}", withToken.text());

            // An unknown session and a missing session parameter are both 401, while POST on auth
            // is 405.
            assertEquals(401, plugin.api("GET", "auth?session=unknown", null).status());
            assertEquals(401, plugin.api("GET", "auth", null).status());
            assertEquals(405, plugin.api("POST", "auth?session=" + session, null).status());
        }
    }

    @Test
    void aTokenThatDoesNotParseCountsAsNoLogin() throws Exception {
        try (InfobaseServer infobase = new InfobaseServer(0); PluginRequests plugin = new PluginRequests(true)) {
            plugin.host.requestServices().setUri(HttpAbsoluteUri.fromUriString("http://127.0.0.1:" + infobase.getPort() + "/"));
            assertEquals(401, plugin.api("POST", "objects", "{\"type\":\"query\",\"data\":\"{}\"}", "auth_token", "garbage").status());
            assertEquals(401, plugin.sys("GET", "bootstrap", null, "auth_token", "garbage").status());
        }
    }
}
