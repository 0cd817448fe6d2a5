/*
 * Wraps an unexpected failure as an internal exception tagged with source DDM.
 */
package kz.mellavia.exception;

import kz.mellavia.model.AppEnum;
import kz.mellavia.rest.exception.NedbPortalInternalException;

public class DdmInternalException extends NedbPortalInternalException {

    public DdmInternalException(Throwable cause) {
        super(cause);
        setSource(AppEnum.DDM);
    }
}
