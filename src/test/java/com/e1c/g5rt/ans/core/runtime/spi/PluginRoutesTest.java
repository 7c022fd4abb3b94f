package com.e1c.g5rt.ans.core.runtime.spi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5.rt.http.HttpAbsoluteUri;
import com.e1c.g5rt.standin.host.AnsHost;
import com.e1c.g5rt.standin.host.PluginRequests;
import com.e1c.g5rt.standin.infobase.InfobaseServer;
import com.e1c.g5rt.standin.pult.PultServer;
import com.e1c.g5rt.standin.tiles.BlankTileServer;

import org.junit.jupiter.api.Test;

/** Every SYS and API route the plug-in serves, reached once through the host's services. */
class PluginRoutesTest {
    private static final String QUERY = "{\"id\":\"q1\",\"dataSource\":{\"query\":{\"type\":\"system\",\"from\":\"demo@Справочник.Номенклатура\"}},"
            + "\"fields\":[{\"role\":\"dimension\",\"type\":\"string\",\"field\":{\"field\":\"Наименование\",\"type\":\"string\","
            + "\"table\":\"demo@Справочник.Номенклатура\"}}],\"groupingSets\":[[0]],\"extractGuids\":[],\"sort\":[],\"sortOrder\":[],"
            + "\"prefilters\":[],\"postfilters\":[],\"prefiltersExcludedGS\":[],\"postfiltersExcludedGS\":[],\"orFiltersIdx\":[]}";

    @Test
    void everyRouteIsReachable() throws Exception {
        try (PultServer pult = new PultServer(0); BlankTileServer tiles = new BlankTileServer(0);
             InfobaseServer infobase = new InfobaseServer(0); PluginRequests p = new PluginRequests(true)) {
            System.setProperty("ans.pult.url", "http://127.0.0.1:" + pult.getPort());
            String objectId = expect(p.api("POST", "objects", "{\"type\":\"query\",\"data\":\"{}\"}"), 201, "\"id\"").substring(7, 39);
            expect(p.api("GET", "objects?id=" + objectId, null), 200, objectId);
            expect(p.api("POST", "objects/find", "{\"type\":\"query\"}"), 200, objectId);
            expect(p.api("POST", "gc", null), 200, "");
            expect(p.api("POST", "deleteUndo", null), 200, "");
            String apiBlob = expect(p.api("POST", "blob", "abc", "Blob-File-Name", "a.txt", "Content-Type", "text/plain"), 200, "");
            expect(p.api("GET", "blob?id=" + apiBlob, null), 200, "abc");
            expect(p.api("GET", "url", null), 200, "{\"url\":");
            expect(p.api("GET", "version", null), 200, "{\"version\":");
            expect(p.api("GET", "version/objects", null), 200, "\"query\":");
            expect(p.api("GET", "auth", null), 401, "");
            expect(p.api("GET", "nothing", null), 404, "");

            expect(p.sys("GET", "bootstrap", null), 200, "\"isAdmin\":true");
            expect(p.sys("GET", "version", null), 200, "\"elementVersion\":\"stand-in host 1.0\"");
            expect(p.sys("POST", "gc", null), 200, "");
            expect(p.sys("PUT", "strg/objs", "[{\"id\":\"o1\",\"type\":\"query\",\"data\":{}}]"), 200, "");
            expect(p.sys("POST", "strg/objs/list", "{\"filter\":[{\"id\":[\"o1\"]}],\"fields\":[]}"), 200, "\"o1\"");
            expect(p.sys("GET", "strg/obj/rights?id=o1", null), 200, "[");
            expect(p.sys("GET", "storage/o1", null), 307, "o1");
            expect(p.sys("POST", "pult/feedback", "{\"wish\":\"more charts\"}"), 200, "");
            assertTrue(pult.getPackets().get(0).body().contains("more charts"));
            expect(p.sys("GET", "pult/available", null), 200, "AVAILABLE");
            expect(p.sys("POST", "pult/statistics", "{}"), 200, "");
            expect(p.sys("POST", "pult/actions", "{}"), 200, "");
            String tileUrl = "http://127.0.0.1:" + tiles.getPort() + "/{z}/{x}/{y}.png";
            expect(p.sys("PUT", "tileServer/obj", "[{\"id\":\"t1\",\"type\":\"tileServer\",\"data\":{\"deleted\":false,\"light\":{\"url\":\""
                    + tileUrl + "\"},\"dark\":{\"url\":\"" + tileUrl + "\"}}}]"), 200, "");
            expect(p.sys("POST", "tileServer/objs/list", "{\"filter\":[{\"type\":[\"tileServer\"]}],\"fields\":[]}"), 200, "\"t1\"");
            expect(p.sys("GET", "tileServer/tile?id=t1light&z=1&x=2&y=3", null), 200, "PNG");
            String sysBlob = expect(p.sys("POST", "blob", "xyz", "Blob-File-Name", "b.txt", "Content-Type", "text/plain"), 200, "");
            expect(p.sys("GET", "blob?id=" + sysBlob, null), 200, "xyz");
            expect(p.sys("POST", "docs/index.html", null), 405, "");
            expect(p.sys("POST", "ui_log/test", "{\"a\":\"b\"}"), 200, "");

            String url = "http://127.0.0.1:" + infobase.getPort() + "/";
            p.host.requestServices().saveConnectionSettings("{\"schemas\":[{\"id\":\"demo\",\"type\":\"v8\",\"name\":\"Demo\","
                    + "\"description\":\"\",\"url\":\"" + url + "\",\"isUserProvider\":true,\"isActive\":true}]}");
            p.host.requestServices().setUri(HttpAbsoluteUri.fromUriString(url));
            expect(p.sys("GET", "bootstrap", null), 401, "");
            expect(p.sys("POST", "login", "{\"login\":\"admin\",\"password\":\"admin\"}"), 200, "");
            expect(p.sys("POST", "schema/schema_update_start?schemaId=demo&mode=full", null), 200, "");
            String struct = "";
            for (int i = 0; i < 100 && !struct.contains("Номенклатура"); i++) {
                Thread.sleep(100);
                expect(p.sys("GET", "schema/schema_update_status?schemaId=demo", null), 200, "\"code\"");
                struct = expect(p.sys("GET", "schema/struct?schemaId=demo", null), 200, "\"metadata\"");
            }
            assertTrue(struct.contains("demo@Справочник.Номенклатура"), struct);
            expect(p.sys("POST", "schema/request?schemaId=demo", QUERY), 200, "ВЫБРАТЬ");
            expect(p.sys("POST", "schema/query?schemaId=demo", QUERY), 200, "\"platformQueryTime\"");
            assertTrue(infobase.getQueries().get(0).contains("Справочник.Номенклатура"));
            expect(p.sys("POST", "open_obj_data", "{\"schemaId\":\"demo\",\"objects\":[]}"), 200, "");
            expect(p.sys("POST", "logout", null), 200, "");
            expect(p.sys("GET", "bootstrap", null), 401, "");
        } finally {
            System.clearProperty("ans.pult.url");
        }
    }

    private static String expect(AnsHost.Response response, int status, String fragment) {
        String text = response.text();
        assertEquals(status, response.status(), text);
        assertTrue(text.contains(fragment), text);
        return text;
    }
}
