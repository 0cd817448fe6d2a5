/*
 * Maps error codes to fixed messages; the map is filled once when the class loads.
 */
package kz.mellavia.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The user-facing text of each error code.
 */
public final class ErrorCodes {

    private static final Map<String, String> MESSAGES = new HashMap<>();

    static {
        MESSAGES.put("common_0004", "Request validation failed");
        MESSAGES.put("common_0005", "Import failed because of an internal error");
        MESSAGES.put("common_0007", "Malformed JSON");
        MESSAGES.put("common_0008", "JSON does not fit the expected structure");
    }

    private ErrorCodes() {
    }

    public static String getMessage(String code) {
        // An unknown code gives null, so callers need their own fallback text.
        return MESSAGES.get(code);
    }
}
