/*
 * Validation error for a data set that another user changed concurrently. It passes null up, then
 * replaces the errors with one common_0004 entry.
 */
package kz.mellavia.exception;

import java.util.Collections;

import kz.mellavia.model.ErrorResponse;

public class DdmVersionValidationException extends DdmValidationException {

    public DdmVersionValidationException() {
        super(null);
        ErrorResponse errorResponse = new ErrorResponse("common_0004",
                "Data set was changed by another user");
        setErrors(Collections.singletonList(errorResponse));
    }
}
