/*
 * Business exception for a data set that other records still reference. It reports HTTP 400 with
 * source DDM and one common_0004 error of type BAD_REQUEST.
 */
package kz.mellavia.exception;

import java.util.Collections;

import javax.ws.rs.core.Response;

import kz.mellavia.model.AppEnum;
import kz.mellavia.model.ErrorCodes;
import kz.mellavia.model.ErrorResponse;
import kz.mellavia.model.error.ErrorType;
import kz.mellavia.rest.exception.NedbPortalBusinessException;

public class DdmReferenceConstraintException extends NedbPortalBusinessException {

    private static final String ERROR_MESSAGE =
            ErrorCodes.getMessage("common_0004");

    public DdmReferenceConstraintException(String domainSetCode, long numberOfReferences) {
        super(ERROR_MESSAGE);
        setSource(AppEnum.DDM);
        setStatus(Response.Status.BAD_REQUEST);
        ErrorResponse errorResponse = new ErrorResponse();
        errorResponse.setCode("common_0004");
        // For example, code REGIONS with 3 references gives "Data set reference constraint
        // violation, data set code: REGIONS, number of references: 3".
        errorResponse.setMessage("Data set reference constraint violation, data set code: "
                + domainSetCode + ", number of references: " + numberOfReferences);
        errorResponse.setErrorType(ErrorType.BAD_REQUEST);
        setErrors(Collections.singletonList(errorResponse));
    }
}
