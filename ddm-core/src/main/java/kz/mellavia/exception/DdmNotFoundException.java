/*
 * Not-found exception tagged with source DDM, built without a message.
 */
package kz.mellavia.exception;

import kz.mellavia.model.AppEnum;
import kz.mellavia.rest.exception.NedbPortalNotFoundException;

public class DdmNotFoundException extends NedbPortalNotFoundException {
    public DdmNotFoundException() {
        super();
        setSource(AppEnum.DDM);
    }
}
