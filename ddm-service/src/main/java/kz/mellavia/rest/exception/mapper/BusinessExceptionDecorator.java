/*
 * Builds HTTP responses for NedbPortalBusinessException. Each concrete subclass decides in
 * isAbleFor whether it handles an exception, and builds the response in decorate, normally from
 * the Error list that getErrors makes. Construction registers the instance with the shared
 * BusinessExceptionResolver, which asks decorators in the order they registered.
 */
package kz.mellavia.rest.exception.mapper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import kz.mellavia.model.ErrorCodes;
import kz.mellavia.model.error.Error;
import kz.mellavia.rest.exception.NedbPortalBusinessException;

/**
 * Turns the business exceptions it is able for into responses; it registers itself with the
 * resolver.
 */
public abstract class BusinessExceptionDecorator {

    private final ErrorStackTraceProvider errorStackTraceProvider;

    protected BusinessExceptionDecorator(BusinessExceptionResolver exceptionResolver,
            ErrorStackTraceProvider errorStackTraceProvider) {
        this.errorStackTraceProvider = errorStackTraceProvider;
        exceptionResolver.register(this);
    }

    public abstract boolean isAbleFor(NedbPortalBusinessException exception);

    public abstract Response decorate(NedbPortalBusinessException exception);

    /**
     * Each call gets a new SimpleDateFormat because that class keeps mutable state while
     * formatting and cannot be shared between concurrent calls. The pattern gives the date, the
     * time with milliseconds and a numeric zone offset.
     */
    public static DateFormat getDefaultDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    }

    /**
     * Maps each error entry of the exception to one Error. A null error list gives an empty list,
     * never null.
     */
    protected List<Error> getErrors(NedbPortalBusinessException exception) {
        if (exception.getErrors() == null) {
            return Collections.emptyList();
        }
        // The date and the stack trace are computed once, so every Error from one exception
        // carries the same timestamp and the same trace.
        String errorDate = getDefaultDateFormat().format(new Date());
        String stackTrace = errorStackTraceProvider.getStackTrace(exception);
        return exception.getErrors().stream().map(errorResponse -> {
            Error error = new Error();
            error.setErrorDate(errorDate);
            error.setErrorType(errorResponse.getErrorType());
            error.setErrorCode(errorResponse.getCode());
            error.setErrorMessage(errorResponse.getMessage());
            // The message for users is looked up in ErrorCodes by the error code, while the module
            // comes from the exception itself.
            error.setErrorUserFriendlyMessage(ErrorCodes.getMessage(errorResponse.getCode()));
            error.setModule(exception.getSource());
            error.setObjectIds(errorResponse.getObjectIds());
            error.setStackTrace(stackTrace);
            return error;
        }).collect(Collectors.toList());
    }
}
