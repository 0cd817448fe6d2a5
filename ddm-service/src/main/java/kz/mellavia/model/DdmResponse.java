/*
 * Generic answer envelope; successResponse fills the success case, and the setters fill the rest.
 */
package kz.mellavia.model;

import java.util.List;

import kz.mellavia.model.error.Error;

/**
 * The body of every JSON answer: its status, a message, the errors of a failure and the result.
 */
public class DdmResponse<T> {

    private RestStatus status;
    private String message;
    private List<Error> errors;
    private T result;

    /**
     * Sets status and result on this instance and returns it for chaining, as in new
     * DdmResponse<X>().successResponse(x). Message and errors keep their values, which are null on
     * a new instance.
     */
    public DdmResponse<T> successResponse(T result) {
        this.status = RestStatus.SUCCESS;
        this.result = result;
        return this;
    }

    public RestStatus getStatus() {
        return status;
    }

    public void setStatus(RestStatus status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Error> getErrors() {
        return errors;
    }

    public void setErrors(List<Error> errors) {
        this.errors = errors;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }
}
