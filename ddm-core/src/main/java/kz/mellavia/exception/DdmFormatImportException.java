/*
 * Business exception for an import file that cannot be read. It reports HTTP 400 with source DDM
 * and a single error entry with code common_0004 and the message "Wrong file format".
 */
package kz.mellavia.exception;

import java.util.Collections;

import javax.ws.rs.core.Response;

import kz.mellavia.model.AppEnum;
import kz.mellavia.model.ErrorCodes;
import kz.mellavia.model.ErrorResponse;
import kz.mellavia.rest.exception.NedbPortalBusinessException;

public class DdmFormatImportException extends NedbPortalBusinessException {

    /**
     * Resolved once, when the class is loaded.
     */
    private static final String ERROR_MESSAGE =
            ErrorCodes.getMessage("common_0004");

    public DdmFormatImportException() {
        super(ERROR_MESSAGE);
        setSource(AppEnum.DDM);
        setStatus(Response.Status.BAD_REQUEST);
        ErrorResponse errorResponse = new ErrorResponse();
        errorResponse.setMessage("Wrong file format");
        errorResponse.setCode("common_0004");
        setErrors(Collections.singletonList(errorResponse));
    }
}
