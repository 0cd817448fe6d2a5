/*
 * Base class for the integration tests. It boots the whole application on a random port against a
 * test database, with the healthcheck directory under target. It gives subclasses a
 * TestRestTemplate and helpers that send JSON, encode path parts, make unique codes and build data
 * set bodies. Because codes carry random suffixes, the database need not be emptied between runs.
 */
package kz.mellavia;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;

/**
 * Starts the program on a random port over the test database; every test class shares this one
 * context, and each test works on data sets of its own codes.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.datasource.url=jdbc:postgresql://localhost:5432/ddm_test",
        "healthcheck.dir=target/healthcheck-test"})
public abstract class DdmApiTest {

    @Autowired
    protected TestRestTemplate rest;

    /**
     * A path is sent as it is written, so a filter in it must be encoded with encode().
     */
    protected ResponseEntity<JsonNode> call(HttpMethod method, String path, String json) {
        // URI.create keeps the path exactly as given. A null body is sent as an empty string with
        // the JSON content type.
        return rest.exchange(RequestEntity.method(method, URI.create(path))
                .contentType(MediaType.APPLICATION_JSON).body(json == null ? "" : json), JsonNode.class);
    }

    protected JsonNode get(String path) {
        // Only the body is returned, so callers that must check the status use call, post or put.
        return call(HttpMethod.GET, path, null).getBody();
    }

    protected ResponseEntity<JsonNode> post(String path, String json) {
        return call(HttpMethod.POST, path, json);
    }

    protected ResponseEntity<JsonNode> put(String path, String json) {
        return call(HttpMethod.PUT, path, json);
    }

    protected static String encode(String value) {
        // URLEncoder writes a space as '+', which a path reads literally, so each '+' is turned
        // into %20: "a b" becomes "a%20b".
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * A code no other test uses.
     */
    protected static String newCode(String prefix) {
        // Eight upper-case hex characters taken from a random UUID follow the prefix.
        return prefix + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
    }

    /**
     * A data set with one TEXT attribute "name" and the given items as code/name pairs.
     */
    protected static String textDataSet(String code, String... codesAndNames) {
        StringBuilder items = new StringBuilder();
        // Arguments come in code/name pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException. For example, textDataSet("X", "A", "Alpha") yields items
        // {"A":{"code":"A","name":"Alpha"}}.
        for (int i = 0; i < codesAndNames.length; i += 2) {
            items.append(i == 0 ? "" : ",").append(String.format("\"%s\":{\"code\":\"%s\",\"name\":\"%s\"}",
                    codesAndNames[i], codesAndNames[i], codesAndNames[i + 1]));
        }
        return String.format("{\"code\":\"%s\",\"metadata\":{\"attributes\":[{\"name\":\"name\",\"type\":\"TEXT\"}]},"
                + "\"items\":{%s}}", code, items);
    }
}
