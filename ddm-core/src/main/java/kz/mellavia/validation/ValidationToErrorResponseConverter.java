/*
 * Turns Bean Validation violations into ErrorResponse items for an error answer.
 */
package kz.mellavia.validation;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.ConstraintViolation;

import kz.mellavia.model.ErrorResponse;

import org.springframework.stereotype.Component;

/**
 * One error per constraint violation: code common_0004, its message and its property path.
 */
@Component
public class ValidationToErrorResponseConverter {

    public List<ErrorResponse> convert(Set<ConstraintViolation<Object>> violations) {
        // The list follows the set's iteration order, and an empty set gives an empty list. Each
        // error's only object id is the violation's property path as text.
        return violations.stream()
                .map(violation -> new ErrorResponse("common_0004", violation.getMessage(),
                        violation.getPropertyPath().toString()))
                .collect(Collectors.toList());
    }
}
