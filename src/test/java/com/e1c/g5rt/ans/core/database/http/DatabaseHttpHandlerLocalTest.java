package com.e1c.g5rt.ans.core.database.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.e1c.g5rt.appengine.ans.runtime.spi.IAnalyticsRequestServicesProvider.ServiceType;
import com.e1c.g5rt.standin.host.AnsHost;
import com.e1c.g5rt.standin.planner.SamplePlanner;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class DatabaseHttpHandlerLocalTest {
    /** Local mode (no application URL): one schema with the empty id, the one a local session is allowed. */
    private static final String SETTINGS = """
            {"schemas":[{"id":"","type":"g5","name":"Sample","description":"","url":"http://localhost/",
              "isUserProvider":false,"isActive":true}]}""";

    /** Sales per region, summing Amount over the rows with Amount > 59.5 (60.00 is in). */
    private static final String QUERY = """
            {"id":"q1","dataSource":{"query":{"type":"system","from":"Sales"}},
             "fields":[
              {"role":"dimension","type":"string","field":{"field":"Region","table":"Sales","type":"string"}},
              {"role":"measure","type":"number","operator":["sum",
                {"type":"number","field":{"field":"Amount","table":"Sales","type":"number"}}]}],
             "prefilters":[{"type":"boolean","operator":["gt",
                {"type":"number","field":{"field":"Amount","table":"Sales","type":"number"}},{"type":"number","const":59.5}]}],
             "sort":[],"sortOrder":[],"groupingSets":[[0]],"extractGuids":[],
             "prefiltersExcludedGS":[[]],"postfiltersExcludedGS":[]}""";

    @Test
    void localQueryGroupsAndSumsTheHostRowsInH2() throws Exception {
        String url = "jdbc:h2:mem:" + UUID.randomUUID();
        try (AnsHost host = new AnsHost(url, "admin", true)) {
            SamplePlanner.createSampleTable(url);
            host.requestServices().saveConnectionSettings(SETTINGS);

            AnsHost.Response response = host.request(ServiceType.SYS, "POST", "schema/query?schemaId=", QUERY);

            assertEquals(200, response.status(), response.text());
            // East (40.00) is filtered out; North = 100.00 + 250.50 + 60.00, South = 75.25 + 300.00.
            assertEquals("[[0,\"North\",410.5],[0,\"South\",375.25]]",
                    new ObjectMapper().readTree(response.text()).get("data").toString());
        }
    }
}
