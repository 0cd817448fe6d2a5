/*
 * Marks a field or getter that must hold a value when the object is validated. The check itself
 * comes from the @NotNull this annotation carries, because validatedBy names no validator of its
 * own.
 */
package kz.mellavia.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;
import javax.validation.constraints.NotNull;

/**
 * The value must not be null.
 */
@NotNull
@Constraint(validatedBy = {})
@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Mandatory {
    String message() default "Mandatory value is missing";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
