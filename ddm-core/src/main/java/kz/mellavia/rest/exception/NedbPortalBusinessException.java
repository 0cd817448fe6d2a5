/*
 * A runtime exception that carries its source, an HTTP status and a list of ErrorResponse. The
 * builder presets status 400 and the common_0004 message, and joinErrorMessages flattens the
 * errors into one text.
 */
package kz.mellavia.rest.exception;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import kz.mellavia.model.AppEnum;
import kz.mellavia.model.ErrorCodes;
import kz.mellavia.model.ErrorResponse;

/**
 * A failure the client can act on: where it comes from, the HTTP status to answer and its errors.
 */
public class NedbPortalBusinessException extends RuntimeException {

    private AppEnum source;
    private Response.Status status;
    private List<ErrorResponse> errors;

    public NedbPortalBusinessException() {
    }

    public NedbPortalBusinessException(String message) {
        super(message);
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

    public void setStatus(Response.Status status) {
        this.status = status;
    }

    public List<ErrorResponse> getErrors() {
        return errors;
    }

    public void setErrors(List<ErrorResponse> errors) {
        this.errors = errors;
    }

    /**
     * Errors must be set first: with null errors the stream call throws NullPointerException, and
     * an empty list gives an empty string.
     */
    public String joinErrorMessages(String delimiter) {
        return errors.stream().map(ErrorResponse::getMessage).collect(Collectors.joining(delimiter));
    }

    public static Builder builder(AppEnum source) {
        return new Builder(source);
    }

    public static class Builder {

        private final NedbPortalBusinessException exception;

        private Builder(AppEnum source) {
            // The exception message is fixed here, so a message passed later reaches only the
            // ErrorResponse, never getMessage().
            exception = new NedbPortalBusinessException(ErrorCodes.getMessage("common_0004"));
            exception.setSource(source);
            exception.setStatus(Response.Status.BAD_REQUEST);
        }

        public Builder commonValidationErrorWithMessage(String message, String... objectIds) {
            // Replaces rather than adds: a second call leaves only its own error, in an immutable
            // one-element list.
            exception.setErrors(Collections.singletonList(new ErrorResponse("common_0004", message, objectIds)));
            return this;
        }

        public NedbPortalBusinessException build() {
            // Returns the one instance made by the constructor, so builder calls made after build
            // still change it.
            return exception;
        }
    }
}
