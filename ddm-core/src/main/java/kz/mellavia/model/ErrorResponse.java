/*
 * Carries one error as mutable fields. The varargs constructor fills code, message and object ids
 * and leaves errorType null. The empty constructor and the setters let a caller fill it field by
 * field.
 */
package kz.mellavia.model;

import java.util.Arrays;
import java.util.List;

import kz.mellavia.model.error.ErrorType;

/**
 * One error of a failed request: its code, its message and the objects it concerns.
 */
public class ErrorResponse {

    private String code;
    private String message;
    private List<String> objectIds;
    private ErrorType errorType;

    public ErrorResponse() {
    }

    public ErrorResponse(String code, String message, String... objectIds) {
        this.code = code;
        this.message = message;
        // Arrays.asList wraps the varargs array in a fixed-size list, so adding to getObjectIds()
        // throws. Passing no ids gives an empty list.
        this.objectIds = Arrays.asList(objectIds);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<String> getObjectIds() {
        return objectIds;
    }

    public void setObjectIds(List<String> objectIds) {
        this.objectIds = objectIds;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    public void setErrorType(ErrorType errorType) {
        this.errorType = errorType;
    }
}
