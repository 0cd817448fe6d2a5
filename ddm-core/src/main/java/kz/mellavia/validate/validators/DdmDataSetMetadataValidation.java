/*
 * Declares the class-level constraint checked by DdmDataSetMetadataValidator. Its default group
 * ties it to the second step of DdmValidator's sequence, and the empty default message leaves the
 * wording to the messages the validator adds.
 */
package kz.mellavia.validate.validators;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

import kz.mellavia.validate.DdmDataSetValidationGroup;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = {DdmDataSetMetadataValidator.class})
@Documented
public @interface DdmDataSetMetadataValidation {
    String message() default "";
    Class<?>[] groups() default { DdmDataSetValidationGroup.class };
    Class<? extends Payload>[] payload() default {};
}
