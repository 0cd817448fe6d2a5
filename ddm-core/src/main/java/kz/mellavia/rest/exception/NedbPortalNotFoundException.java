/*
 * A business exception with status 404; its message and errors start null.
 */
package kz.mellavia.rest.exception;

import javax.ws.rs.core.Response;

public class NedbPortalNotFoundException extends NedbPortalBusinessException {

    public NedbPortalNotFoundException() {
        setStatus(Response.Status.NOT_FOUND);
    }
}
