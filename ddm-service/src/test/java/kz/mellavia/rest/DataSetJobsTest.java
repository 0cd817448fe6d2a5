/*
 * Exercises the data set REST endpoints end to end. It covers reads with 404 and
 * If-Modified-Since, creation with validation, and updates guarded by code and version. It also
 * covers deletion blocked by references, metadata replacement checked against existing items,
 * version history, and the error codes for bad JSON. Bodies built by the helpers refer to a
 * country set, so many cases first create a fresh one.
 */
package kz.mellavia.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;

import kz.mellavia.DdmApiTest;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;

class DataSetJobsTest extends DdmApiTest {

    private static final String DS = "/domainsets/";

    /** A 400 FAIL answer whose errors hold every given text. */
    private static void assertBad(ResponseEntity<JsonNode> answer, String... texts) {
        // The error texts go into the failure message, so a failed assertion shows why the request
        // was refused. Each text is searched in the whole errors array rendered as JSON.
        assertEquals(HttpStatus.BAD_REQUEST, answer.getStatusCode(), brief(answer));
        assertEquals("FAIL", answer.getBody().get("status").asText());
        String errors = answer.getBody().get("errors").toString();
        for (String text : texts) {
            assertTrue(errors.contains(text), text + " not in " + errors);
        }
    }

    /** The error messages of an answer, without stack traces. */
    private static String brief(ResponseEntity<JsonNode> answer) {
        // findValuesAsText collects every errorMessage field at any depth of the body.
        return answer.getBody() == null ? "no body" : answer.getBody().findValuesAsText("errorMessage").toString();
    }

    private HttpStatus status(String path) {
        return call(GET, path, null).getStatusCode();
    }

    /**
     * A REFERENCE attribute that links to another data set by its code.
     */
    private static String refAttr(String name, String linked) {
        return String.format("{\"name\":\"%s\",\"type\":\"REFERENCE\",\"link\":{\"id\":\"%s\",\"rel\":\"DATASET\"}}",
                name, linked);
    }

    /**
     * A set with a TEXT name, a NUMBER rate and a country reference. The rate is inserted raw, so
     * "1.0" gives a number and "\"one\"" a JSON string, and countryItem is the reference value of
     * item USD.
     */
    private static String currency(String code, String country, String rate, String countryItem) {
        return String.format("{\"code\":\"%s\",\"metadata\":{\"attributes\":[{\"name\":\"name\",\"type\":\"TEXT\"},"
                + "{\"name\":\"rate\",\"type\":\"NUMBER\"},%s]},\"items\":{\"USD\":{\"code\":\"USD\","
                + "\"name\":\"Dollar\",\"rate\":%s,\"country\":\"%s\"}}}",
                code, refAttr("country", country), rate, countryItem);
    }

    /**
     * Creates a country set with the single item US, the value that currency bodies refer to.
     */
    private String newCountrySet() {
        String country = newCode("CTRY");
        assertEquals(HttpStatus.OK, post(DS, textDataSet(country, "US", "United States")).getStatusCode());
        return country;
    }

    @Test
    void readAnswers404ForUnknownAndV1HonoursIfModifiedSince() {
        // An unknown code gets 404 with a FAIL body.
        ResponseEntity<JsonNode> missing = call(GET, DS + newCode("NONE"), null);
        assertEquals(HttpStatus.NOT_FOUND, missing.getStatusCode());
        assertEquals("FAIL", missing.getBody().get("status").asText());

        String code = newCode("READ");
        post(DS, textDataSet(code, "A", "Alpha"));
        String path = "/v1/domainsets/" + code;
        ResponseEntity<JsonNode> read = call(GET, path, null);
        long lastModified = read.getHeaders().getLastModified();
        // HTTP dates hold whole seconds, so Last-Modified is lastUpdated cut down to a second:
        // 1234567 ms gives 1234000.
        assertEquals(read.getBody().at("/result/lastUpdated").asLong() / 1000 * 1000, lastModified);

        // An If-Modified-Since equal to Last-Modified or a minute later must answer 304 without a
        // body, while one second earlier must give the full 200 answer.
        for (long since : new long[] {lastModified, lastModified + 60_000}) {
            ResponseEntity<JsonNode> cached = rest.exchange(
                    RequestEntity.get(URI.create(path)).ifModifiedSince(since).build(), JsonNode.class);
            assertEquals(HttpStatus.NOT_MODIFIED, cached.getStatusCode());
            assertNull(cached.getBody());
        }
        ResponseEntity<JsonNode> older = rest.exchange(
                RequestEntity.get(URI.create(path)).ifModifiedSince(lastModified - 1000).build(), JsonNode.class);
        assertEquals(HttpStatus.OK, older.getStatusCode());
        assertEquals(code, older.getBody().at("/result/code").asText());
    }

    @Test
    void createStoresValidSetAndRejectsInvalidOnes() {
        String country = newCountrySet();
        String code = newCode("CUR");
        String body = currency(code, country, "1.0", "US");
        ResponseEntity<JsonNode> created = post(DS, body);
        assertEquals(HttpStatus.OK, created.getStatusCode(), brief(created));
        assertEquals("Dollar", get(DS + code + "/items/USD").at("/result/name").asText());

        ResponseEntity<JsonNode> noCode = post(DS, "{\"metadata\":{\"attributes\":[]}}");
        assertBad(noCode);
        // The error for a missing code names the field in objectIds.
        assertEquals("code", noCode.getBody().at("/errors/0/objectIds/0").asText());
        assertBad(post(DS, ""), "Empty Payload");
        // The rate is the string "one" for a NUMBER attribute, so the error names both the value
        // and the type.
        assertBad(post(DS, currency(newCode("CUR"), country, "\"one\"", "US")), "rate=one", "NUMBER");
        String noSet = newCode("NOSET");
        // A reference to a set that doesn't exist and a value absent from an existing set fail
        // with different messages.
        assertBad(post(DS, currency(newCode("CUR"), noSet, "1.0", "US")), "no such reference dataset", noSet);
        assertBad(post(DS, currency(newCode("CUR"), country, "1.0", "XX")), "no such reference value", "country=XX");
        // Posting the stored body a second time is refused as a duplicate.
        assertBad(post(DS, body), "Duplicate: " + code);
    }

    @Test
    void updateChangesNamesReplacesItemsAndChecksCodeAndVersion() {
        String code = newCode("UPD");
        post(DS, textDataSet(code, "A", "Alpha"));
        // A body with only names and a description keeps the items and raises the version from 0
        // to 1.
        ResponseEntity<JsonNode> named = put(DS + code,
                "{\"code\":\"" + code + "\",\"description\":\"D\",\"ruName\":\"R\",\"kkName\":\"K\"}");
        assertEquals(HttpStatus.OK, named.getStatusCode(), brief(named));
        JsonNode read = get(DS + code).get("result");
        assertEquals("D|R|K|1", read.get("description").asText() + "|" + read.get("ruName").asText() + "|"
                + read.get("kkName").asText() + "|" + read.get("version").asLong());
        assertEquals("Alpha", get(DS + code + "/items/A").at("/result/name").asText(), "items kept");

        // A body with items replaces them all: the version becomes 2, item B appears and item A is
        // gone.
        assertEquals(2, put(DS + code, textDataSet(code, "B", "Beta")).getBody().at("/result/version").asLong());
        assertEquals("Beta", get(DS + code + "/items/B").at("/result/name").asText());
        assertEquals(HttpStatus.NOT_FOUND, status(DS + code + "/items/A"), "items replaced");

        // The code in the body must match the path. A version of 1 while the stored one is 2
        // counts as a change by another user.
        assertBad(put(DS + code, "{\"code\":\"" + newCode("OTHER") + "\"}"), "Data Set code cannot be changed");
        assertBad(put(DS + code, "{\"code\":\"" + code + "\",\"version\":1}"), "Data set was changed by another user");
        ResponseEntity<JsonNode> noCode = put(DS + code, "{\"description\":\"E\"}");
        // Without a code in the body, the update is still applied to the path's set.
        assertEquals(code, noCode.getBody().at("/result/code").asText(), "a body without code keeps it: " + brief(noCode));
    }

    @Test
    void deleteIsRefusedWhileReferencedAndThenRemovesTheSet() {
        String country = newCountrySet();
        String referrer = newCode("REF");
        post(DS, currency(referrer, country, "1.0", "US"));

        // The currency set refers to the country set, so deleting the country fails with a count
        // of one reference and leaves the set readable. Once the referrer is deleted, the same
        // delete succeeds and answers with the removed set's code.
        assertBad(call(DELETE, DS + country, null), "data set code: " + country, "number of references: 1");
        assertEquals(HttpStatus.OK, status(DS + country));
        assertEquals(referrer, call(DELETE, DS + referrer, null).getBody().at("/result/code").asText());
        ResponseEntity<JsonNode> deleted = call(DELETE, DS + country, null);
        assertEquals(HttpStatus.OK, deleted.getStatusCode(), brief(deleted));
        assertEquals(country, deleted.getBody().at("/result/code").asText());
        assertEquals(HttpStatus.NOT_FOUND, status(DS + country));
    }

    @Test
    void metadataIsReadAndReplacedOnlyWhenItemsFit() {
        String country = newCountrySet();
        String code = newCode("META");
        post(DS, textDataSet(code, "A", "Alpha"));
        String path = DS + code + "/metadata";
        assertEquals("TEXT", get(path).at("/result/attributes/0/type").asText());

        // Adds a reference attribute to the metadata, and the read-back must then link to the
        // country set through an href.
        String meta = "{\"attributes\":[{\"name\":\"name\",\"type\":\"TEXT\"}," + refAttr("country", country) + "]}";
        assertEquals(HttpStatus.OK, put(path, meta).getStatusCode());
        JsonNode link = get(path).at("/result/attributes/1");
        assertEquals("country", link.get("name").asText());
        assertTrue(link.at("/link/href").asText().endsWith("domainsets/" + country), link.toString());

        // Making name a NUMBER would not fit item A, whose name is Alpha, so the put is refused
        // and the stored attributes stay as they were.
        assertBad(put(path, "{\"attributes\":[{\"name\":\"name\",\"type\":\"NUMBER\"}]}"), "name=Alpha");
        JsonNode kept = get(path).at("/result/attributes");
        assertEquals("TEXT", kept.at("/0/type").asText());
        assertEquals("country", kept.at("/1/name").asText());
    }

    @Test
    void versionsListSnapshotsNewestFirstWithItems() {
        String code = newCode("VER");
        post(DS, textDataSet(code, "A", "Alpha"));
        put(DS + code, textDataSet(code, "B", "Beta"));

        // One update leaves two snapshots, newest first: version 1 with item B and version 0 with
        // item A, each carrying its own items.
        JsonNode versions = get(DS + code + "/versions").get("result");
        assertEquals(2, versions.size());
        assertEquals(1, versions.at("/0/version").asLong());
        assertEquals("Beta", versions.at("/0/items/B/name").asText());
        assertEquals(0, versions.at("/1/version").asLong());
        assertEquals("Alpha", versions.at("/1/items/A/name").asText());
        assertEquals(HttpStatus.NOT_FOUND, status(DS + newCode("NONE") + "/versions"));
    }

    @Test
    void malformedOrMismatchedJsonAnswersDdmResponseWithCode() {
        // Truncated JSON and a well-formed body whose code is an array must give different error
        // codes inside the usual FAIL body.
        ResponseEntity<JsonNode> malformed = post(DS, "{\"code\":");
        assertBad(malformed);
        assertEquals("common_0007", malformed.getBody().at("/errors/0/errorCode").asText());
        ResponseEntity<JsonNode> mismatched = post(DS, "{\"code\":[1,2]}");
        assertBad(mismatched);
        assertEquals("common_0008", mismatched.getBody().at("/errors/0/errorCode").asText());
    }
}
