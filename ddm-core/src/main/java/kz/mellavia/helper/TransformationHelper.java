/*
 * Serializes objects to JSON and back with one shared Jackson ObjectMapper, so every caller writes
 * Dates and maps the same way.
 */
package kz.mellavia.helper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * The one JSON mapper of the program, with Jackson's defaults.
 */
public final class TransformationHelper {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private TransformationHelper() {
    }

    /**
     * Any setting changed on the returned mapper changes it for every caller.
     */
    public static ObjectMapper getObjectMapper() {
        return OBJECT_MAPPER;
    }

    public static String javaToJson(Object value) {
        try {
            return OBJECT_MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            // Wrapped so that callers writing JSON need not handle a checked exception.
            throw new UncheckedIOException(e);
        }
    }

    public static <T> T jsonToJava(String json, Class<T> type) throws IOException {
        return OBJECT_MAPPER.readValue(json, type);
    }
}
