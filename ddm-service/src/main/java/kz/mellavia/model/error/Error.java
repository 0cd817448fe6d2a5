/*
 * Mutable bean listed in DdmResponse errors. Every field starts null and has a getter and a
 * setter.
 */
package kz.mellavia.model.error;

import java.util.List;

import kz.mellavia.model.AppEnum;

/**
 * One error of a failed request as the client sees it.
 */
public class Error {

    /**
     * The date is text, so its format is whatever the caller of the setter writes.
     */
    private String errorDate;
    /**
     * The same ErrorType enum that ErrorResponse carries.
     */
    private ErrorType errorType;
    private String errorCode;
    private String errorMessage;
    private String errorUserFriendlyMessage;
    /**
     * The module the error came from, of the AppEnum type that the exceptions keep as their
     * source.
     */
    private AppEnum module;
    /**
     * Ids of the objects the error concerns, as in ErrorResponse.
     */
    private List<String> objectIds;
    /**
     * A stack trace as text; null unless a caller sets it.
     */
    private String stackTrace;

    public String getErrorDate() {
        return errorDate;
    }

    public void setErrorDate(String errorDate) {
        this.errorDate = errorDate;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    public void setErrorType(ErrorType errorType) {
        this.errorType = errorType;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorUserFriendlyMessage() {
        return errorUserFriendlyMessage;
    }

    public void setErrorUserFriendlyMessage(String errorUserFriendlyMessage) {
        this.errorUserFriendlyMessage = errorUserFriendlyMessage;
    }

    public AppEnum getModule() {
        return module;
    }

    public void setModule(AppEnum module) {
        this.module = module;
    }

    public List<String> getObjectIds() {
        return objectIds;
    }

    public void setObjectIds(List<String> objectIds) {
        this.objectIds = objectIds;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }
}
