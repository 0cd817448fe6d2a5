/*
 * Immutable outcome of one rule check, which ValidationRule turns into a constraint violation.
 * success() shares one instance with no names and no message.
 */
package kz.mellavia.validation.rule;

import java.util.Arrays;
import java.util.List;

/**
 * Whether a value passed a rule, with the message and the names of the properties it concerns.
 */
public class ValidationResult {

    private static final ValidationResult SUCCESS = new ValidationResult(null, true, null);

    private final List<String> names;
    private final boolean valid;
    private final String validationMessage;

    public ValidationResult(String name, boolean valid, String validationMessage) {
        // A null name gives an empty list, which ValidationRule reports on the checked value
        // itself rather than at a property.
        this.names = name == null ? Arrays.asList() : Arrays.asList(name);
        this.valid = valid;
        this.validationMessage = validationMessage;
    }

    public static ValidationResult success() {
        return SUCCESS;
    }

    public boolean isValid() {
        return valid;
    }

    public String getValidationMessage() {
        return validationMessage;
    }

    public List<String> getNames() {
        return names;
    }
}
