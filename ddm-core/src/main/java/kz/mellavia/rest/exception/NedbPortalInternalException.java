/*
 * Wraps a cause for a failure that is always answered with status 500. The status is fixed, and
 * only the source can be set, which stays null until then.
 */
package kz.mellavia.rest.exception;

import javax.ws.rs.core.Response;

import kz.mellavia.model.AppEnum;

/**
 * An unexpected failure; the client cannot act on it.
 */
public class NedbPortalInternalException extends RuntimeException {

    private AppEnum source;
    private final Response.Status status = Response.Status.INTERNAL_SERVER_ERROR;

    public NedbPortalInternalException(Throwable cause) {
        super(cause);
    }

    public AppEnum getSource() {
        return source;
    }

    public void setSource(AppEnum source) {
        this.source = source;
    }

    public Response.Status getStatus() {
        return status;
    }
}
