/*
 * Smoke test over the REST surface. A set created through POST must read back the same from the
 * plain and the v1 handler, must serve one item, and must appear in the list of all sets.
 */
package kz.mellavia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

class DdmApplicationTest extends DdmApiTest {

    @Test
    void createdDataSetIsReadFromBothHandlersAndListed() {
        String code = newCode("START");
        ResponseEntity<JsonNode> created = post("/domainsets", textDataSet(code, "A", "Alpha", "B", "Beta"));
        assertEquals(HttpStatus.OK, created.getStatusCode());
        assertEquals("SUCCESS", created.getBody().get("status").asText());

        // Both read paths must show version 0 for a set that was never updated, and must show its
        // single attribute.
        for (String path : new String[] {"/domainsets/", "/v1/domainsets/"}) {
            JsonNode read = get(path + code).get("result");
            assertEquals(code, read.get("code").asText());
            assertEquals(0, read.get("version").asLong());
            assertEquals("name", read.at("/metadata/attributes/0/name").asText());
        }
        assertEquals("Beta", get("/domainsets/" + code + "/items/B").at("/result/name").asText());

        boolean listed = false;
        // The list may hold sets from other tests, so the new code is only searched for, while
        // every entry must lack items.
        for (JsonNode dataSet : get("/domainsets").get("result")) {
            listed |= code.equals(dataSet.get("code").asText());
            assertTrue(dataSet.get("items") == null, "the list leaves items out");
        }
        assertTrue(listed);
    }
}
