/*
 * Adapts a rule to Bean Validation: isValid asks the subclass for a ValidationResult. On failure
 * it replaces the default violation with one that carries the result's escaped message at the
 * property built from its names.
 */
package kz.mellavia.validation.rule;

import java.lang.annotation.Annotation;
import java.util.List;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * A constraint validator whose rule gives a ValidationResult; a failure is reported with its
 * message at the named property.
 */
public abstract class ValidationRule<T> implements ConstraintValidator<Annotation, T> {

    @Override
    public void initialize(Annotation constraintAnnotation) {
    }

    @Override
    public boolean isValid(T value, ConstraintValidatorContext context) {
        ValidationResult result = validationResult(value);
        if (result.isValid()) {
            return true;
        }
        addValidationMessage(context, result.getValidationMessage(), result.getNames());
        return false;
    }

    protected abstract ValidationResult validationResult(T value);

    protected void addValidationMessage(ConstraintValidatorContext context, String message, List<String> names) {
        // Without this, the annotation's own default message would be reported as well.
        context.disableDefaultConstraintViolation();
        ConstraintValidatorContext.ConstraintViolationBuilder builder =
                context.buildConstraintViolationWithTemplate(escape(message));
        if (names.isEmpty()) {
            builder.addConstraintViolation();
        } else {
            // Names are joined into one node name, so the names a and b give the single node a.b.
            builder.addPropertyNode(String.join(".", names)).addConstraintViolation();
        }
    }

    /**
     * Messages are taken as they are, not as Bean Validation templates.
     */
    private static String escape(String message) {
        // Each backslash, brace and dollar gets a backslash in front, so {x} becomes \{x\}. A null
        // message throws NullPointerException.
        return message.replaceAll("([\\\\{}$])", "\\\\$1");
    }
}
