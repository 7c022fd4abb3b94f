/*
 * Tests the plug-in's schema HTTP endpoints end to end against a local infobase server on
 * loopback. Each Remote reads the bundled infobase JSON, applies text replacements, serves it on a
 * free port and logs a plug-in in as admin for schema "demo". The two shared Remotes are built
 * once in start, and each runs a full metadata update before any test, so struct reads see
 * finished metadata; tests that need other timing build their own Remote. Request bodies are built
 * as JSON text by field, constant, op, role and request, and text returns the generated query with
 * white space squeezed so expected strings compare word by word. waitFor polls for effects that
 * land asynchronously, such as task deletions on the infobase.
 */
package com.e1c.g5rt.ans.core.database.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5.rt.http.HttpAbsoluteUri;
import com.e1c.g5rt.standin.host.AnsHost;
import com.e1c.g5rt.standin.host.PluginRequests;
import com.e1c.g5rt.standin.infobase.InfobaseServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The schema jobs against a remote infobase (the stand-in on loopback), as a logged-in admin runs them. */
class DatabaseHttpHandlerRemoteTest {
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Schema-qualified table ids: the part before @ matches the schema id Remote registers, and
     * the expected query texts name each table without that prefix.
     */
    private static final String N = "demo@Справочник.Номенклатура";
    private static final String D = "demo@Документ.РеализацияТоваров";
    private static final String T = "demo@Документ.РеализацияТоваров.Товары";

    /** The bundled data (platform 8.3.24, adapter 8.1, no delays). */
    private static Remote demo;
    /** Adapter 7.5 (metadata V1), platform 8.3.18 below its open_obj_data build, and a query that runs 1.5 s. */
    private static Remote old;

    @BeforeAll
    static void start() throws Exception {
        demo = new Remote();
        // Replacements come in search/replace pairs, and Remote asserts each search text is
        // present, so a changed data file fails here instead of quietly testing unpatched data.
        // The last pair keeps the isECSRegistered text and appends the query delay after it, so
        // the JSON stays well formed.
        old = new Remote("\"adapterVersion\": \"8.1\"", "\"adapterVersion\": \"7.5\"",
                "\"platformVersion\": \"8.3.24.1548\"", "\"platformVersion\": \"8.3.18.1000\"",
                "\"isECSRegistered\": false,", "\"isECSRegistered\": false, \"delays\": {\"query\": 1500},");
        // update waits until the status is any of 101, 102 or 103; both shared Remotes must reach
        // 102 before the tests read their metadata.
        assertEquals("102", demo.update("full").get("code").asText());
        assertEquals("102", old.update("full").get("code").asText());
    }

    @AfterAll
    static void stop() throws Exception {
        // Each Remote closes its plug-in first, then its server.
        demo.close();
        old.close();
    }

    @Test
    void metadataV2FillsTheStructWithDepthsAndCounts() throws Exception {
        // The infobase logs each request as method, endpoint and body, so the trailing space in
        // the prefix keeps longer endpoint names from matching.
        assertTrue(demo.infobase.getRequests().stream().anyMatch(r -> r.startsWith("POST meta_objects2 ")));
        assertFalse(demo.infobase.getRequests().stream().anyMatch(r -> r.startsWith("POST metaobjects ")));
        // path() yields a missing node instead of null, so an absent table makes asInt return 0
        // and fails the number check rather than throwing.
        JsonNode tables = demo.json("GET", "schema/struct?schemaId=demo", null).path("metadata").path("tables");
        JsonNode items = tables.path(N);
        assertEquals(3, items.path("depth").asInt());
        assertEquals(120, items.path("count").asInt());
        assertEquals("measure", items.path("fields").path("Цена").path("role").asText());
        // This field's type is the N table id itself, not a primitive type name.
        assertEquals(N, items.path("fields").path("Иерархия3").path("type").asText());
        // V2 register tables with parameters: Остатки stays, Обороты and ОстаткиИОбороты become the virtual tables.
        assertTrue(tables.has("demo@РегистрНакопления.ТоварыНаСкладах.Остатки"));
        assertTrue(tables.has("demo@РегистрНакопления.ТоварыНаСкладах|turnover"));
        // The remains table has the same count, 910, as under V1 metadata.
        assertEquals(910, tables.path("demo@РегистрНакопления.ТоварыНаСкладах|remains").path("count").asInt());
        assertEquals(2, tables.path("demo@Перечисление.ВидыНоменклатуры").path("count").asInt());
        // Under V2 the subsystem has no members, while the V1 instance lists its objects under
        // Продажи.
        assertEquals("{\"ДемоТорговля\":{}}", demo.json("GET", "schema/subsystems?schemaId=demo", null).toString());
    }

    @Test
    void metadataV1ForAnAdapterBelow8() throws Exception {
        // The adapter 7.5 instance fetches metadata through metaobjects and never calls
        // meta_info2.
        assertTrue(old.infobase.getRequests().stream().anyMatch(r -> r.startsWith("POST metaobjects ")));
        assertFalse(old.infobase.getRequests().stream().anyMatch(r -> r.startsWith("POST meta_info2 ")));
        JsonNode tables = old.json("GET", "schema/struct?schemaId=demo", null).path("metadata").path("tables");
        assertEquals(3, tables.path(N).path("depth").asInt());
        // Each table keeps its own representation field: Наименование for N, Код for Склады.
        assertEquals("Наименование", tables.path(N).path("representation").asText());
        assertEquals("Код", tables.path("demo@Справочник.Склады").path("representation").asText());
        assertEquals(150, tables.path(N + ".Штрихкоды").path("count").asInt());
        // A balance register gets the remains virtual table only.
        assertEquals(910, tables.path("demo@РегистрНакопления.ТоварыНаСкладах|remains").path("count").asInt());
        // Unlike V2, no turnover table is made for this register.
        assertFalse(tables.has("demo@РегистрНакопления.ТоварыНаСкладах|turnover"));
        assertEquals("{\"ДемоТорговля\":{\"Продажи\":[\"Справочник.Номенклатура\",\"Документ.РеализацияТоваров\"]}}",
                old.json("GET", "schema/subsystems?schemaId=demo", null).toString());
    }

    @Test
    void cancelStopsTheUpdateAndKeepsItsCountsOut() throws Exception {
        // A private Remote with a 300 ms delay on data requests keeps the update running long
        // enough to cancel it; the shared Remotes cannot serve here because their updates have
        // already ended.
        try (Remote slow = new Remote("\"isECSRegistered\": false,", "\"isECSRegistered\": false, \"delays\": {\"data\": 300},")) {
            // Before any update has started the status code is 000.
            assertEquals("000", slow.json("GET", "schema/schema_update_status?schemaId=demo", null).path("code").asText());
            assertEquals(200, slow.plugin.sys("POST", "schema/schema_update_start?schemaId=demo&mode=full", null).status());
            // Cancel is sent only after the status reads 105, so it lands while the update is
            // still running.
            waitFor(() -> slow.json("GET", "schema/schema_update_status?schemaId=demo", null).path("code").asText().equals("105"));
            assertEquals(200, slow.plugin.sys("POST", "schema/schema_update_cancel?schemaId=demo", null).status());
            // The status turns to 101 as soon as cancel returns.
            assertEquals("101", slow.json("GET", "schema/schema_update_status?schemaId=demo", null).path("code").asText());
            // The first pause lets a data request already in flight (300 ms each) finish; the
            // count must then stay the same through the second pause, which shows that no new data
            // request starts after cancel.
            Thread.sleep(700);
            long counted = slow.infobase.getRequests().stream().filter(r -> r.startsWith("POST data ")).count();
            Thread.sleep(700);
            assertEquals(counted, slow.infobase.getRequests().stream().filter(r -> r.startsWith("POST data ")).count());
            // Structure from before the cancel is kept (depth 3), but the count stays 0, so counts
            // gathered by a cancelled update are not stored.
            JsonNode items = slow.json("GET", "schema/struct?schemaId=demo", null).path("metadata").path("tables").path(N);
            assertEquals(3, items.path("depth").asInt());
            assertEquals(0, items.path("count").asInt());
        }
    }

    @Test
    void requestBuildsFieldsFiltersAndGroupingSets() throws Exception {
        String price = field(N, "Цена", "number");
        // Grouping sets hold field indexes: [0,2] drops field 1, which shows up as NULL КАК FIELD1
        // in the branch tagged _GroupingSet_ 1. sort is per field and sortOrder ranks fields, so
        // [2,0,1] gives FIELD2 УБЫВ then FIELD0 ВОЗР, and field 1, marked none, is left out. Each
        // ExcludedGS list holds one entry per filter: three prefilters, one postfilter.
        ObjectNode body = request("{\"query\":{\"type\":\"system\",\"from\":\"" + N + "\"}}", """
                {"groupingSets":[[0,1,2],[0,2]],"sort":["asc","none","desc"],"sortOrder":[2,0,1],"orFiltersIdx":[[1,2]],
                 "prefiltersExcludedGS":[[],[],[]],"postfiltersExcludedGS":[[]]}""",
                role("dimension", field(N, "Наименование", "string")), role("dimension", field(N, "Артикул", "string")),
                role("measure", op("number", "sum", price)));
        // Prefilter 0 is an AND over an OR; prefilters 1 and 2 are ORed by orFiltersIdx; the postfilter is on the sum.
        body.set("prefilters", array(op("boolean", "and", op("boolean", "gt", price, constant(10.5, "number")),
                        op("boolean", "or", op("boolean", "eq", field(N, "Артикул", "string"), constant("A1", "string")),
                                op("boolean", "ne", field(N, "Код", "string"), constant("0001", "string")))),
                op("boolean", "lt", price, constant(5, "number")), op("boolean", "gte", price, constant(100, "number"))));
        // The postfilter on the sum appears twice in the expected text: in ИМЕЮЩИЕ inside the
        // subquery and as G1.DF0 > 100 outside it.
        body.set("postfilters", array(op("boolean", "gt", op("number", "sum", price), constant(100, "number"))));
        // In the expected text the finest grouping set is stored in MT0, and the coarser set
        // re-aggregates MT0 with СУММА(G1.DF0) grouped by FIELD0 only. The fractional constant
        // 10.5 is cast with ВЫРАЗИТЬ, while the integers 5 and 100 are written in place.
        String text = demo.text(body);
        assertEquals("ВЫБРАТЬ РАЗРЕШЕННЫЕ G1.FIELD0 КАК FIELD0, G1.FIELD1 КАК FIELD1, G1.DF0 КАК FIELD2, G1.DF0 КАК DF0"
                + " ПОМЕСТИТЬ MT0 ИЗ ( ВЫБРАТЬ G1.Наименование КАК FIELD0, G1.Артикул КАК FIELD1, СУММА(G1.Цена) КАК DF0"
                + " ИЗ Справочник.Номенклатура КАК G1"
                + " ГДЕ G1.Цена > ВЫРАЗИТЬ(10.5 КАК ЧИСЛО(31, 10)) И (G1.Артикул = \"A1\" ИЛИ G1.Код <> \"0001\") И (G1.Цена < 5 ИЛИ G1.Цена >= 100)"
                + " СГРУППИРОВАТЬ ПО G1.Наименование, G1.Артикул ИМЕЮЩИЕ СУММА(G1.Цена) > 100 И МАКСИМУМ(1) = 1 ) КАК G1"
                + " ГДЕ G1.DF0 > 100 ;"
                + " ВЫБРАТЬ РАЗРЕШЕННЫЕ 0 КАК _GroupingSet_, G1.FIELD0 КАК FIELD0, G1.FIELD1 КАК FIELD1, G1.FIELD2 КАК FIELD2"
                + " ИЗ MT0 КАК G1 ОБЪЕДИНИТЬ ВСЕ"
                + " ВЫБРАТЬ 1 КАК _GroupingSet_, G1.FIELD0 КАК FIELD0, NULL КАК FIELD1, G1.DF0 КАК FIELD2"
                + " ИЗ ( ВЫБРАТЬ G1.FIELD0 КАК FIELD0, NULL КАК FIELD1, СУММА(G1.DF0) КАК DF0 ИЗ MT0 КАК G1"
                + " СГРУППИРОВАТЬ ПО G1.FIELD0 ИМЕЮЩИЕ МАКСИМУМ(1) = 1 ) КАК G1"
                + " УПОРЯДОЧИТЬ ПО _GroupingSet_ ВОЗР, FIELD2 УБЫВ, FIELD0 ВОЗР", text);
    }

    @Test
    void requestBuildsJoinUnionAndTempTable() throws Exception {
        // The root source is aliased Т and the left relation Д joins on the condition. Field names
        // carry the alias prefix, and the outer fields refer to table G1 by the names given in
        // "as", because the whole join is wrapped as subquery G1.
        String join = """
                {"query":{"type":"join","select":[{"ast":%s,"as":"Товар"},{"ast":%s,"as":"Сумма"}],
                  "where":[%s],
                  "joinSources":{"source":{"fromAs":"Т","from":{"type":"system","from":"%s"}},"relations":[
                    {"type":"left","source":{"fromAs":"Д","from":{"type":"system","from":"%s"}},"condition":%s,"relations":[]}]}}}"""
                .formatted(field(T, "Т.Номенклатура.Наименование", "string"), field(T, "Т.Сумма", "number"),
                        op("boolean", "gt", field(D, "Д.СуммаДокумента", "number"), constant(0, "number")), T, D,
                        op("boolean", "eq", field(T, "Т.Ссылка", D), field(D, "Д.Ссылка", D)));
        String text = demo.text(request(join, "{}", role("dimension", field("G1", "Товар", "string")),
                role("measure", op("number", "sum", field("G1", "Сумма", "number")))));
        assertTrue(text.contains("ИЗ ( ВЫБРАТЬ Т.Номенклатура.Наименование КАК Товар, Т.Сумма КАК Сумма"
                + " ИЗ Документ.РеализацияТоваров.Товары КАК Т ЛЕВОЕ СОЕДИНЕНИЕ Документ.РеализацияТоваров КАК Д"
                + " ПО Т.Ссылка = Д.Ссылка ГДЕ Д.СуммаДокумента > 0 ) КАК G1 СГРУППИРОВАТЬ ПО G1.Товар"), text);

        // withDuplicates false gives a plain ОБЪЕДИНИТЬ, not ОБЪЕДИНИТЬ ВСЕ. astUnion holds one
        // expression per union member, in order, and the null entry becomes NULL КАК Цена in the
        // second branch.
        String union = """
                {"query":{"type":"union","withDuplicates":false,
                  "select":[{"as":"Имя","astUnion":[%s,%s]},{"as":"Цена","astUnion":[%s,null]}],
                  "unions":[{"fromAs":"U1","from":{"type":"system","from":"%s"}},
                            {"fromAs":"U2","from":{"type":"system","from":"demo@Справочник.Контрагенты"}}]}}"""
                .formatted(field(N, "Наименование", "string"), field("demo@Справочник.Контрагенты", "Наименование", "string"),
                        field(N, "Цена", "number"), N);
        text = demo.text(request(union, "{}", role("dimension", field("G1", "Имя", "string")),
                role("measure", op("number", "sum", field("G1", "Цена", "number")))));
        assertTrue(text.contains("ИЗ ( ВЫБРАТЬ U1.Наименование КАК Имя, U1.Цена КАК Цена ИЗ Справочник.Номенклатура КАК U1"
                + " ОБЪЕДИНИТЬ ВЫБРАТЬ U2.Наименование КАК Имя, NULL КАК Цена ИЗ Справочник.Контрагенты КАК U2 ) КАК G1"), text);

        // The main query reads temp query tt1 through its demo@ id. The temp query is emitted
        // first under its name ВТ_Продажи, with its fields re-aliased to that name, grouped by
        // select index 0 and indexed by Товар; the main query then reads from ВТ_Продажи as G1.
        String temp = """
                {"query":{"type":"tempTableRef","from":"demo@tt1"},
                 "tempQueries":[{"id":"tt1","name":"ВТ_Продажи","indexes":[{"fieldNames":["Товар"]}],
                   "query":{"type":"select","from":{"type":"system","from":"%s"},"groupBy":[0],
                     "select":[{"ast":%s,"as":"Товар"},{"ast":%s,"as":"Сумма"}]}}]}"""
                .formatted(T, field(T, "Номенклатура", N), op("number", "sum", field(T, "Сумма", "number")));
        text = demo.text(request(temp, "{}", role("dimension", field("G1", "Товар", N)),
                role("measure", op("number", "sum", field("G1", "Сумма", "number")))));
        assertTrue(text.startsWith("ВЫБРАТЬ РАЗРЕШЕННЫЕ * ПОМЕСТИТЬ ВТ_Продажи ИЗ ( ВЫБРАТЬ ВТ_Продажи.Номенклатура КАК Товар,"
                + " СУММА(ВТ_Продажи.Сумма) КАК Сумма ИЗ Документ.РеализацияТоваров.Товары КАК ВТ_Продажи"
                + " СГРУППИРОВАТЬ ПО ВТ_Продажи.Номенклатура ) КАК ВТ_Продажи ИНДЕКСИРОВАТЬ ПО Товар ;"), text);
        assertTrue(text.contains("СУММА(G1.Сумма) КАК DF0 ИЗ ВТ_Продажи КАК G1 СГРУППИРОВАТЬ ПО G1.Товар"), text);
    }

    @Test
    void requestBuildsPeriodFunctionsWithDateAndReferenceParameters() throws Exception {
        String date = field(D, "Дата", "date");
        // "now" is the request time (2025-01-01), built first as time0; the filter's date is time1.
        String jan2024 = op("date", "date", constant(2024, "number"), constant(1, "number"));
        // One empty exclusion list for the single prefilter.
        ObjectNode body = request("{\"query\":{\"type\":\"system\",\"from\":\"" + D + "\"}}", "{\"prefiltersExcludedGS\":[[]]}",
                role("dimension", op("date", "beginofperiod", date, constant("month", "string"))),
                role("dimension", op("date", "endofperiod", date, constant("quarter", "string"))),
                role("measure", op("number", "max", op("number", "datediff", date, op("date", "now"), constant("day", "string")))));
        // The ref operator takes an object id, a table id and a presentation; the shown parameter
        // drops the demo@ prefix but keeps all three parts.
        body.set("prefilters", array(op("boolean", "and",
                op("boolean", "between", date, jan2024, op("date", "dateadd", jan2024, constant("month", "string"), constant(3, "number"))),
                op("boolean", "eq", field(D, "Контрагент", "demo@Справочник.Контрагенты"), op("demo@Справочник.Контрагенты", "ref",
                        constant("0b8c7f6e-1111-2222-3333-444455556666", "string"), constant("demo@Справочник.Контрагенты", "string"),
                        constant("ООО Ромашка", "string"))))));
        // The raw response is needed here because the parameters in args are checked besides the
        // text.
        AnsHost.Response response = demo.plugin.sys("POST", "schema/request?schemaId=demo", body.toString());
        JsonNode shown = JSON.readTree(response.text());
        String text = shown.path("request").asText().replaceAll("\\s+", " ");
        assertTrue(text.contains("ВЫБРАТЬ НАЧАЛОПЕРИОДА(G1.Дата, МЕСЯЦ) КАК FIELD0, КОНЕЦПЕРИОДА(G1.Дата, КВАРТАЛ) КАК FIELD1,"
                + " МАКСИМУМ(РАЗНОСТЬДАТ(G1.Дата, &time0, ДЕНЬ)) КАК DF0 ИЗ Документ.РеализацияТоваров КАК G1"
                + " ГДЕ G1.Дата МЕЖДУ &time1 И ДОБАВИТЬКДАТЕ(&time1, МЕСЯЦ, 3) И G1.Контрагент = &ref0"
                + " СГРУППИРОВАТЬ ПО НАЧАЛОПЕРИОДА(G1.Дата, МЕСЯЦ), КОНЕЦПЕРИОДА(G1.Дата, КВАРТАЛ)"), text);
        // jan2024 occurs twice in the filter but becomes the single parameter time1, reused inside
        // ДОБАВИТЬКДАТЕ; now becomes time0, taken from requestTime.
        assertEquals(JSON.readTree("{\"time0\":\"2025-01-01T00:00\",\"time1\":\"2024-01-01T00:00\","
                + "\"ref0\":\"Справочник.Контрагенты:0b8c7f6e-1111-2222-3333-444455556666:ООО Ромашка\"}"), shown.path("args"));

        // query sends the same text, with the parameters as the infobase reads them.
        assertEquals(200, demo.plugin.sys("POST", "schema/query?schemaId=demo", body.toString()).status());
        // The last POST query line in the log belongs to this call; splitting into three parts on
        // spaces leaves the JSON body as the third part.
        String sent = demo.infobase.getRequests().stream().filter(r -> r.startsWith("POST query ")).reduce((a, b) -> b).orElseThrow();
        // The infobase gets the unsqueezed text exactly as schema/request showed it.
        assertEquals(shown.path("request").asText(), demo.infobase.getQueries().get(demo.infobase.getQueries().size() - 1));
        // The sent args field holds Base64-encoded JSON.
        JsonNode args = JSON.readTree(java.util.Base64.getDecoder().decode(JSON.readTree(sent.split(" ", 3)[2]).path("args").asText()));
        // Dates go to the infobase as epoch seconds behind a date: prefix, not in the display form
        // shown by schema/request.
        assertEquals("date:1704067200", args.path("time1").asText());
        // The sent reference keeps only the table and object id; the presentation is dropped.
        assertEquals("Справочник.Контрагенты:0b8c7f6e-1111-2222-3333-444455556666", args.path("ref0").asText());

        // prevdate: each month also gets the sum of the month before, from a copy grouped by the shifted month.
        String month = op("date", "beginofperiod", date, constant("month", "string"));
        String sum = op("number", "sum", field(D, "СуммаДокумента", "number"));
        // The copy groups by the month shifted forward by one, so each row's month meets the sum
        // of the month before it. The ВЫБОР condition treats two NULL months as equal, which a
        // plain = would not.
        text = demo.text(request("{\"query\":{\"type\":\"system\",\"from\":\"" + D + "\"}}", "{}", role("dimension", month),
                role("measure", op("number", "prevdate", sum, month, constant("month", "string")))));
        assertTrue(text.contains("ЛЕВОЕ СОЕДИНЕНИЕ ( ВЫБРАТЬ ДОБАВИТЬКДАТЕ(НАЧАЛОПЕРИОДА(G1.Дата, МЕСЯЦ), МЕСЯЦ, 1) КАК FIELD0,"
                + " СУММА(G1.СуммаДокумента) КАК DF0 ИЗ Документ.РеализацияТоваров КАК G1"
                + " СГРУППИРОВАТЬ ПО ДОБАВИТЬКДАТЕ(НАЧАЛОПЕРИОДА(G1.Дата, МЕСЯЦ), МЕСЯЦ, 1) ) КАК PD1"
                + " ПО ВЫБОР КОГДА G1.FIELD0 ЕСТЬ NULL И PD1.FIELD0 ЕСТЬ NULL ТОГДА ИСТИНА ИНАЧЕ G1.FIELD0 = PD1.FIELD0 КОНЕЦ"), text);
    }

    @Test
    void hierarchyLevelsJoinOnTheirOwnAnchor() throws Exception {
        // Each path gets its own alias of TT0: the plain field joins on G1.Ссылка, the Родитель
        // path on G1.Родитель, and the second alias takes the suffix 1.
        String text = demo.text(request("{\"query\":{\"type\":\"system\",\"from\":\"" + N + "\"}}", "{}",
                role("dimension", field(N, "Иерархия1", N)), role("dimension", field(N, "Родитель.Иерархия1", N))));
        assertTrue(text.contains("ВЫБРАТЬ Уровни_Номенклатура.Иерархия1 КАК FIELD0, Уровни_Номенклатура1.Иерархия1 КАК FIELD1,"), text);
        assertTrue(text.contains(" ЛЕВОЕ СОЕДИНЕНИЕ TT0 КАК Уровни_Номенклатура ПО G1.Ссылка = Уровни_Номенклатура.Ссылка"), text);
        assertTrue(text.contains(" ЛЕВОЕ СОЕДИНЕНИЕ TT0 КАК Уровни_Номенклатура1 ПО G1.Родитель = Уровни_Номенклатура1.Ссылка"), text);
    }

    @Test
    void queryRunsOnTheInfobaseAndDropsThePreviousTask() throws Exception {
        ObjectNode body = request("{\"query\":{\"type\":\"system\",\"from\":\"" + N + "\"}}", "{\"id\":\"q2\"}",
                role("dimension", field(N, "Наименование", "string")));
        // prevTaskId names an earlier task of schema demo; after running this query the plug-in
        // asks the infobase to delete task q1.
        AnsHost.Response response = demo.plugin.sys("POST", "schema/query?schemaId=demo&prevTaskId=demo@q1", body.toString(),
                "X-Query-Timeout", "30");
        assertEquals(200, response.status(), response.text());
        JsonNode result = JSON.readTree(response.text());
        // The response carries the two platform timing fields and no queryTime.
        assertTrue(result.has("serverToPlatformTime") && result.has("platformQueryTime") && !result.has("queryTime"), response.text());
        assertTrue(demo.infobase.getRequests().stream().anyMatch(r -> r.startsWith("POST query ")));
        // The deletion happens after the response returns, so the test polls for it.
        waitFor(() -> demo.infobase.getRequests().contains("DELETE tasks {\"demo\":[\"q1\"]}"));
    }

    @Test
    void queryOverItsTimeoutIsKilledOnTheInfobase() throws Exception {
        ObjectNode body = request("{\"query\":{\"type\":\"system\",\"from\":\"" + N + "\"}}", "{\"id\":\"slow\"}",
                role("dimension", field(N, "Наименование", "string")));
        // The old instance delays each query by 1500 ms, so a timeout of 1 fails the call with
        // 500, and the plug-in then deletes the task by its id.
        assertEquals(500, old.plugin.sys("POST", "schema/query?schemaId=demo", body.toString(), "X-Query-Timeout", "1").status());
        waitFor(() -> old.infobase.getRequests().contains("DELETE tasks {\"demo\":[\"slow\"]}"));
    }

    @Test
    void tasksKillsTheListedQueriesOfEachSchema() throws Exception {
        // Ids are comma separated with a schema prefix; both demo ids go to the demo infobase in
        // one DELETE, and other@c does not appear in it.
        AnsHost.Response response = demo.plugin.sys("POST", "schema/tasks?schemaId=demo", "demo@a,demo@b,other@c");
        assertEquals(200, response.status());
        assertEquals("{}", response.text());
        waitFor(() -> demo.infobase.getRequests().contains("DELETE tasks {\"demo\":[\"a\",\"b\"]}"));
    }

    @Test
    void versionOnBothServices() throws Exception {
        JsonNode sys = demo.json("GET", "version", null);
        assertEquals("0.0.0", sys.path("version").asText());
        assertEquals("8.3.24.1548", sys.path("v8Versions").path("demo").path("platformVersion").asText());
        assertEquals("ДемоТорговля", sys.path("v8Versions").path("demo").path("configurationName").asText());
        // The api service's version reply carries only the version, without the per-schema
        // v8Versions map of the sys reply.
        assertEquals("{\"version\":\"0.0.0\"}", demo.plugin.api("GET", "version", null).text());
        JsonNode objects = JSON.readTree(demo.plugin.api("GET", "version/objects", null).text());
        assertEquals(5, objects.path("chart").asInt());
        assertEquals(1, objects.path("query").asInt());
    }

    @Test
    void openObjectDataSendsOnePackOrOneReferenceEachByPlatform() throws Exception {
        String pack = "{\"schemaId\":\"demo\",\"objects\":[{\"reference\":\"r1\",\"name\":\"a\"},{\"reference\":\"r2\",\"name\":\"b\"}]}";
        // On demo's platform both objects go out in a single open_obj_data request, and the
        // infobase opens them in order.
        assertEquals(200, demo.plugin.sys("POST", "open_obj_data", pack).status());
        assertEquals(1, demo.infobase.getRequests().stream().filter(r -> r.startsWith("POST open_obj_data ")).count());
        assertEquals(List.of("r1", "r2"), demo.infobase.getOpenedReferences());

        // The old instance's platform is below the open_obj_data build, so each object is sent as
        // its own sendref, in order, and the reply is a fixed status text.
        AnsHost.Response response = old.plugin.sys("POST", "open_obj_data", pack);
        assertEquals("{\"status\": \"ok\"}", response.text());
        assertEquals(List.of("POST sendref {\"reference\":\"r1\"}", "POST sendref {\"reference\":\"r2\"}"),
                old.infobase.getRequests().stream().filter(r -> r.contains("ref")).toList());
    }

    @Test
    void badRequestsAreRefused() throws Exception {
        // An extra path segment is refused with 400, while the errors after it reply with a
        // message text.
        assertEquals(400, demo.plugin.sys("GET", "schema/struct/more?schemaId=demo", null).status());
        AnsHost.Response noId = demo.plugin.sys("POST", "schema/query?schemaId=demo",
                request("{\"query\":{\"type\":\"system\",\"from\":\"" + N + "\"}}", "{}").without("id").toString());
        assertEquals(500, noId.status());
        assertEquals("Query id must be set", noId.text());
        assertEquals("Schema with id nope is not found", demo.plugin.sys("GET", "schema/struct?schemaId=nope", null).text());
        assertEquals("schemaId must be specified", demo.plugin.sys("GET", "schema/struct", null).text());
    }

    private static String field(String table, String name, String type) {
        // type fills both the expression type and the field type, and table fills both table and
        // sourceTable; for a reference field type is a table id such as D.
        return "{\"type\":\"%s\",\"field\":{\"field\":\"%s\",\"type\":\"%s\",\"table\":\"%s\",\"sourceTable\":\"%s\"}}"
                .formatted(type, name, type, table, table);
    }

    private static String constant(Object value, String type) {
        // Strings are quoted as they are, with no escaping, so values must hold no quotes or
        // backslashes; numbers go in by toString, so 10.5 stays 10.5 and 5 stays 5.
        return "{\"type\":\"" + type + "\",\"const\":" + (value instanceof String ? "\"" + value + "\"" : value) + "}";
    }

    private static String op(String type, String name, String... args) {
        // The operator array starts with the name and then the arguments; with no arguments, now
        // gives ["now"].
        return "{\"type\":\"" + type + "\",\"operator\":[\"" + name + "\"" + (args.length == 0 ? "" : "," + String.join(",", args)) + "]}";
    }

    private static String role(String role, String expression) {
        // Splices the role into the expression object by dropping its leading brace:
        // role("dimension", "{\"type\":...}") gives {"role":"dimension","type":...}, so expression
        // must start with "{".
        return "{\"role\":\"" + role + "\"," + expression.substring(1);
    }

    private static JsonNode array(String... items) throws IOException {
        // Joins JSON texts into one array; with no items it gives [].
        return JSON.readTree("[" + String.join(",", items) + "]");
    }

    /** A request with the given data source and fields, one grouping set of all fields, no filters; {@code more} overrides. */
    private static ObjectNode request(String dataSource, String more, String... fields) throws IOException {
        // requestTime is the instant that now resolves to, shown as time0 in the period test.
        ObjectNode body = (ObjectNode) JSON.readTree("""
                {"id":"q1","requestTime":1735689600,"sort":[],"sortOrder":[],"extractGuids":[],"prefilters":[],"postfilters":[],
                 "prefiltersExcludedGS":[],"postfiltersExcludedGS":[],"orFiltersIdx":[]}""");
        body.set("dataSource", JSON.readTree(dataSource));
        body.set("fields", array(fields));
        // One set holding every field index: two fields give [[0,1]], none give [[]].
        body.set("groupingSets", JSON.readTree("[" + JSON.valueToTree(java.util.stream.IntStream.range(0, fields.length).boxed().toList()) + "]"));
        // setAll replaces whole top-level keys, so a groupingSets or prefiltersExcludedGS in more
        // overrides the default outright, with no merging of nested values.
        body.setAll((ObjectNode) JSON.readTree(more));
        return body;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before the first 50 ms sleep, so one that already holds returns
        // at once; after 10 s the assertion fails with "timed out".
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(50)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
        }
    }

    /** The infobase stand-in over the bundled data with the given text replacements, and a plug-in logged in to it as schema "demo". */
    private static final class Remote implements AutoCloseable {
        final InfobaseServer infobase;
        final PluginRequests plugin = new PluginRequests(true);

        Remote(String... replacements) throws Exception {
            // Each Remote reads its own copy of the resource, so replacements never leak between
            // instances.
            String data = new String(InfobaseServer.class.getResourceAsStream("/standin/infobase.json").readAllBytes(), StandardCharsets.UTF_8);
            for (int i = 0; i < replacements.length; i += 2) {
                assertTrue(data.contains(replacements[i]), replacements[i]);
                data = data.replace(replacements[i], replacements[i + 1]);
            }
            // InfobaseServer takes a file path, so the patched text is written to a temp file;
            // port 0 lets the server pick a free port, which getPort reports.
            Path file = Files.createTempFile("infobase", ".json");
            Files.writeString(file, data);
            infobase = new InfobaseServer(0, file);
            Files.delete(file);
            String url = "http://127.0.0.1:" + infobase.getPort() + "/";
            // The schema "demo" is registered at the server's URL and the URI is set before login,
            // and login must answer 200 for the Remote to be usable.
            plugin.host.requestServices().saveConnectionSettings("{\"schemas\":[{\"id\":\"demo\",\"type\":\"v8\",\"name\":\"Demo\","
                    + "\"description\":\"\",\"url\":\"" + url + "\",\"isUserProvider\":true,\"isActive\":true}]}");
            plugin.host.requestServices().setUri(HttpAbsoluteUri.fromUriString(url));
            assertEquals(200, plugin.sys("POST", "login", "{\"login\":\"admin\",\"password\":\"admin\"}").status());
        }

        /** Starts a metadata update and waits for its final status. */
        JsonNode update(String mode) throws Exception {
            assertEquals(200, plugin.sys("POST", "schema/schema_update_start?schemaId=demo&mode=" + mode, null).status());
            // Any of 101, 102 or 103 ends the wait; the status is fetched again because waitFor
            // reports only true or false.
            waitFor(() -> json("GET", "schema/schema_update_status?schemaId=demo", null).path("code").asText().matches("10[123]"));
            return json("GET", "schema/schema_update_status?schemaId=demo", null);
        }

        JsonNode json(String method, String path, String body) {
            AnsHost.Response response = plugin.sys(method, path, body);
            // Any status other than 200 fails the test, showing the response text. The IOException
            // is wrapped as unchecked so json can run inside waitFor's BooleanSupplier, which
            // cannot throw checked exceptions.
            assertEquals(200, response.status(), response.text());
            try {
                return JSON.readTree(response.text());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        /** The query text that schema/request shows, with each run of white space made one blank. */
        String text(ObjectNode request) {
            // trim drops the blank left by leading or trailing white space, so callers can use
            // startsWith.
            return json("POST", "schema/request?schemaId=demo", request.toString()).path("request").asText().replaceAll("\\s+", " ").trim();
        }

        @Override
        public void close() throws Exception {
            plugin.close();
            infobase.close();
        }
    }
}
