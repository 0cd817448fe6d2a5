/*
 * Business exception for a value that occurs twice. It reports HTTP 400 with source DDM and one
 * common_0004 error of type BAD_REQUEST.
 */
package kz.mellavia.exception;

import java.util.Collections;

import javax.ws.rs.core.Response;

import kz.mellavia.model.AppEnum;
import kz.mellavia.model.ErrorCodes;
import kz.mellavia.model.ErrorResponse;
import kz.mellavia.model.error.ErrorType;
import kz.mellavia.rest.exception.NedbPortalBusinessException;

public class DdmKeyDuplicationException extends NedbPortalBusinessException {

    private static final String ERROR_MESSAGE =
            ErrorCodes.getMessage("common_0004");

    public DdmKeyDuplicationException(String duplicateValue) {
        super(ERROR_MESSAGE);
        setSource(AppEnum.DDM);
        setStatus(Response.Status.BAD_REQUEST);
        ErrorResponse errorResponse = new ErrorResponse();
        errorResponse.setCode("common_0004");
        // For example, a duplicated code A1 gives the message "Duplicate: A1".
        errorResponse.setMessage("Duplicate: " + duplicateValue);
        errorResponse.setErrorType(ErrorType.BAD_REQUEST);
        setErrors(Collections.singletonList(errorResponse));
    }
}
