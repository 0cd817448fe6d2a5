/*
 * Validation failure reported as HTTP 400 with source DDM, carrying whatever error list the caller
 * supplies. Two factories build the common single-error cases.
 */
package kz.mellavia.exception;

import java.util.Collections;
import java.util.List;

import javax.ws.rs.core.Response;

import kz.mellavia.model.AppEnum;
import kz.mellavia.model.ErrorCodes;
import kz.mellavia.model.ErrorResponse;
import kz.mellavia.rest.exception.NedbPortalBusinessException;

public class DdmValidationException extends NedbPortalBusinessException {

    private static final String ERROR_MESSAGE = ErrorCodes.getMessage("common_0004");

    public DdmValidationException(List<ErrorResponse> errors) {
        super(ERROR_MESSAGE);
        setSource(AppEnum.DDM);
        setStatus(Response.Status.BAD_REQUEST);
        setErrors(errors);
    }

    /**
     * Wraps one common_0004 error holding the message and any object ids. The parser uses it for
     * messages such as "'price' column should contain number values only".
     */
    public static DdmValidationException common(String message, String... objectIds) {
        ErrorResponse errorResponse = new ErrorResponse("common_0004", message, objectIds);
        return new DdmValidationException(Collections.singletonList(errorResponse));
    }

    /**
     * Single common_0004 error with the fixed text "Unsupported".
     */
    public static DdmValidationException unsupported() {
        ErrorResponse errorResponse = new ErrorResponse("common_0004", "Unsupported");
        return new DdmValidationException(Collections.singletonList(errorResponse));
    }
}
