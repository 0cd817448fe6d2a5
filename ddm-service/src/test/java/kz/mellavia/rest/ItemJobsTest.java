/*
 * Drives the item endpoints of both the unversioned and the /v1 handlers through real HTTP calls
 * and checks the JSON bodies they return. Each test builds its own data sets under fresh codes
 * from newCode, so tests never share items, then posts or puts items and reads them back. The
 * private helpers at the bottom reduce a response to something comparable: ok and fails assert the
 * HTTP status and the DdmResponse status field, codes gives the sorted item codes and name reads
 * the name of a single-item result.
 */
package kz.mellavia.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kz.mellavia.DdmApiTest;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/**
 * The item jobs of both handlers over HTTP: list, search, read (also by version) and replace.
 */
class ItemJobsTest extends DdmApiTest {

    @Test
    void listGivesItemsValidOnDateWithPartsAndResolvedReferences() {
        String code = newCode("LIST");
        String ref = newCode("REF");
        // The referenced set is posted first, since the main set's REFERENCE attribute links to
        // its code.
        ok(post("/domainsets", textDataSet(ref, "X", "Ex")));
        // Item A has no validity dates, while B carries fromDate and toDate in epoch milliseconds
        // that, as the assertion messages below say, start in 2020 and end by 2021.
        ok(post("/domainsets", String.format("{\"code\":\"%s\",\"metadata\":{\"attributes\":[{\"name\":\"ref\","
                + "\"type\":\"REFERENCE\",\"link\":{\"id\":\"%s\",\"rel\":\"DATASET\"}}]},\"items\":{"
                + "\"A\":{\"code\":\"A\",\"ref\":\"X\"},"
                + "\"B\":{\"code\":\"B\",\"fromDate\":1577836800000,\"toDate\":1609459200000}}}", code, ref)));
        // A set named code plus "_part_2" is served as part of the main set, so its item P appears
        // in every listing of code.
        ok(post("/domainsets", textDataSet(code + "_part_2", "P", "Part")));
        String v0 = "/domainsets/" + code + "/items";
        // The v1 path already ends in filter=, so later parameters are joined with &, and an empty
        // filter matches every item.
        String v1 = "/v1/domainsets/" + code + "/items?filter=";

        // Without onDate only items valid today come back, so B is dropped; onDate=20200601 falls
        // inside B's range and brings it back.
        assertEquals("A,P", codes(get0(v0)), "B ended in 2021");
        assertEquals("A,B,P", codes(get0(v0 + "?onDate=20200601")));
        assertEquals("A,P", codes(get0(v1)));
        assertEquals("A,P", codes(get0(v1 + "&onDate=20190101")), "B starts in 2020");
        // A non-date onDate must give 400 in both handlers and name onDate as the offending object
        // id.
        for (String bad : new String[] {v0 + "?onDate=abc", v1 + "&onDate=abc"}) {
            ResponseEntity<JsonNode> answer = get0(bad);
            fails(answer, 400, null);
            assertEquals("[\"onDate\"]", answer.getBody().at("/errors/0/objectIds").toString());
        }

        // At the default depth a reference stays the raw code; referenceDepth=1 replaces it with
        // the referenced item's fields, and a depth of 4 is rejected.
        assertEquals("X", get0(v0).getBody().at("/result/0/ref").asText());
        JsonNode resolved = get0(v0 + "?referenceDepth=1").getBody().at("/result/0/ref");
        assertEquals("X", resolved.path("code").asText(), resolved.toString());
        assertEquals("Ex", resolved.path("name").asText());
        fails(get0(v0 + "?referenceDepth=4"), 400, null);
    }

    @Test
    void searchMatchesAndOrNumbersEmptyListsAndUnknownNamesAndV1TrimsItems() {
        String code = newCode("SRCH");
        ok(post("/domainsets", "{\"code\":\"" + code + "\",\"metadata\":{\"attributes\":["
                + "{\"name\":\"name\",\"type\":\"TEXT\"},{\"name\":\"n\",\"type\":\"NUMBER\"},"
                + "{\"name\":\"tags\",\"type\":\"TEXT\",\"list\":true}]}}"));
        ok(put("/domainsets/" + code + "/items", "[{\"code\":\"A\",\"name\":\"Alpha\",\"n\":1,\"tag\":\"t1\",\"tags\":[\"x\"]},"
                + "{\"code\":\"B\",\"name\":\"Beta\",\"n\":5.0},{\"code\":\"C\",\"name\":\"Gamma\",\"tags\":[]}]"));
        String v0 = "/domainsets/" + code + "/items/search;filter=";
        String v1 = "/v1/domainsets/" + code + "/items?filter=";
        // The match is case-insensitive by default, so "al" finds Alpha only through its "Al", and
        // n GT 2 finds only B.
        String alGt2 = encode("[{\"name\":\"name\",\"value\":\"al\"},{\"name\":\"n\",\"value\":\"2\",\"operation\":\"GT\"}]");

        // Under the default AND no item meets both conditions, and an empty search answers 404
        // rather than an empty list.
        fails(get0(v0 + alGt2), 404, null);
        assertEquals("A,B", codes(get0(v0 + alGt2 + ";filterType=OR")));
        assertEquals("A,B", codes(get0(v1 + alGt2 + "&filterType=OR")));
        // tag is not a declared attribute yet is still stored and searchable; T1 finds t1 by
        // default, while insensitive false makes the EQ on name exact.
        assertEquals("A", codes(get0(v0 + encode("[{\"name\":\"tag\",\"value\":\"T1\"},"
                + "{\"name\":\"name\",\"value\":\"Alpha\",\"operation\":\"EQ\",\"insensitive\":false}]"))));
        // GT is refused on a TEXT attribute, and a condition without a name is refused as well.
        fails(get0(v0 + encode("[{\"name\":\"name\",\"value\":\"a\",\"operation\":\"GT\"}]")), 400,
                "Wrong text filter operation type");
        fails(get0(v0 + encode("[{\"value\":\"a\"}]")), 400, null);
        // NUMBER equality compares values, so "5" matches the stored 5.0.
        assertEquals("B", codes(get0(v1 + encode("[{\"name\":\"n\",\"value\":\"5\",\"operation\":\"EQ\"}]"))));
        // EMPTY covers both a missing list (B) and an empty array (C).
        assertEquals("B,C", codes(get0(v0 + encode("[{\"name\":\"tags\",\"operation\":\"EMPTY\"}]"))));
        assertEquals("A", codes(get0(v0 + encode("[{\"name\":\"tags\",\"operation\":\"NOT_EMPTY\"}]"))));

        // The untrimmed result must carry versions, n and tag, so the loop below proves they were
        // removed rather than never present.
        JsonNode full = get0(v1).getBody().at("/result/0");
        assertTrue(full.has("versions") && full.has("n") && full.has("tag"), full.toString());
        ResponseEntity<JsonNode> trimmed = get0(v1 + "&attributesToExclude=n,tag&excludeVersions=true");
        assertEquals("A,B,C", codes(trimmed));
        for (JsonNode item : trimmed.getBody().get("result")) {
            assertFalse(item.has("n") || item.has("tag") || item.has("versions"), item.toString());
            assertTrue(item.has("name"));
        }
    }

    @Test
    void readItemByCodeAndByVersion() {
        String code = newCode("READ");
        ok(post("/domainsets", textDataSet(code, "A", "Alpha")));
        String item = "/domainsets/" + code + "/items/";
        String version = "/v1/domainsets/" + code + "/items/A/version/";

        assertEquals("Alpha", name(get0(item + "A")));
        fails(get0(item + "Z"), 404, null);
        fails(get0("/domainsets/" + newCode("NONE") + "/items/A"), 404, null);

        // newVersion on an item with no version stores it as version 1; version 2 does not exist
        // yet.
        ok(put("/domainsets/" + code + "/items", "[{\"code\":\"A\",\"name\":\"Alpha\",\"newVersion\":true}]"));
        assertEquals("Alpha", name(get0(version + "1")));
        fails(get0(version + "2"), 404, null);

        String plain = newCode("PLAIN");
        ok(post("/domainsets", textDataSet(plain, "A", "Alpha")));
        String plainVersion = "/v1/domainsets/" + plain + "/items/A/version/";
        // An item that came only with the posted set has no stored version, so version 1 is 404
        // until a put saves it.
        fails(get0(plainVersion + "1"), 404, null);
        ok(put("/domainsets/" + plain + "/items", "[{\"code\":\"A\",\"name\":\"two\"}]"));
        assertEquals("two", name(get0(plainVersion + "1")), "a stored item's first save keeps version 1");
        // Sending the current version with newVersion stores version 2, and version 1 keeps the
        // older name.
        ok(put("/domainsets/" + plain + "/items", "[{\"code\":\"A\",\"name\":\"three\",\"version\":1,\"newVersion\":true}]"));
        assertEquals("two", name(get0(plainVersion + "1")));
        assertEquals("three", name(get0(plainVersion + "2")));
    }

    @Test
    void replaceItemsSavesListRejectsBadListsAndKeepsEveryVersion() {
        String code = newCode("REPL");
        ok(post("/domainsets", textDataSet(code, "A", "Alpha", "B", "Beta")));
        String items = "/domainsets/" + code + "/items";

        // A put replaces the whole item list, so A and B disappear and C is saved at version 1.
        ResponseEntity<JsonNode> saved = put(items, "[{\"code\":\"C\",\"name\":\"Gamma\",\"newVersion\":true}]");
        assertEquals("C", codes(saved));
        assertEquals(1.0, saved.getBody().at("/result/0/version").asDouble());
        assertEquals("C", codes(get0(items)), "A and B are replaced");

        // Duplicate codes and a number for a TEXT attribute are both refused, and the list is then
        // not applied at all.
        fails(put(items, "[{\"code\":\"D\",\"name\":\"d\"},{\"code\":\"D\",\"name\":\"e\"}]"), 400, "Duplicate: D");
        fails(put(items, "[{\"code\":\"E\",\"name\":5}]"), 400, null);
        assertEquals("C", codes(get0(items)), "a refused list changes nothing");

        // The version may be sent as a decimal, and it reads back as a number, hence the asDouble
        // comparisons.
        saved = put(items, "[{\"code\":\"C\",\"name\":\"Gamma2\",\"version\":1.0,\"newVersion\":true}]");
        assertEquals(2.0, ok(saved).at("/result/0/version").asDouble());
        String version = "/v1/domainsets/" + code + "/items/C/version/";
        assertEquals("Gamma", name(get0(version + "1")));
        assertEquals("Gamma2", name(get0(version + "2")));
    }

    /**
     * The tests rely on call returning error statuses as a ResponseEntity, so fails can read their
     * bodies.
     */
    private ResponseEntity<JsonNode> get0(String path) {
        return call(HttpMethod.GET, path, null);
    }

    private static JsonNode ok(ResponseEntity<JsonNode> answer) {
        // The body is the assertion message, so a failing call shows the server's errors.
        assertEquals(200, answer.getStatusCodeValue(), String.valueOf(answer.getBody()));
        assertEquals("SUCCESS", answer.getBody().get("status").asText());
        return answer.getBody();
    }

    private static void fails(ResponseEntity<JsonNode> answer, int status, String message) {
        assertEquals(status, answer.getStatusCodeValue(), String.valueOf(answer.getBody()));
        JsonNode body = answer.getBody();
        assertTrue(body != null && "FAIL".equals(body.path("status").asText()), "not a FAIL DdmResponse: " + body);
        // message is only a prefix of the first error's text; null skips the text check.
        if (message != null) {
            String error = answer.getBody().at("/errors/0/errorMessage").asText();
            assertTrue(error.startsWith(message), error);
        }
    }

    private static String codes(ResponseEntity<JsonNode> answer) {
        List<String> codes = new ArrayList<>();
        ok(answer).get("result").forEach(item -> codes.add(item.get("code").asText()));
        // Sorting makes the result independent of the server's order, so items B, A give "A,B",
        // and an empty result gives "".
        Collections.sort(codes);
        return String.join(",", codes);
    }

    private static String name(ResponseEntity<JsonNode> answer) {
        // A single-item read returns result as an object, not an array, hence /result/name.
        return ok(answer).at("/result/name").asText();
    }
}
