/*
 * Reports the outcome of importing one data set: a success flag, the data set name, its size and
 * an optional message. Instances are normally built through the static factories. Every failure
 * factory sets size to 0, and the message comes either from the caller or from the errors of a
 * NedbPortalBusinessException. Only the success flag can be changed after construction; name, size
 * and message have getters only.
 */
package kz.mellavia.model;

import kz.mellavia.rest.exception.NedbPortalBusinessException;

import org.springframework.util.CollectionUtils;

public class DdmDataSetImportResult {

    private boolean success;
    private String name;
    private int size;
    private String message;

    public DdmDataSetImportResult() {
    }

    private DdmDataSetImportResult(boolean success, String name, int size) {
        this.success = success;
        this.name = name;
        this.size = size;
    }

    private DdmDataSetImportResult(boolean success, String name, int size, String message) {
        this.success = success;
        this.name = name;
        this.size = size;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getName() {
        return name;
    }

    public int getSize() {
        return size;
    }

    public String getMessage() {
        return message;
    }

    public static DdmDataSetImportResult success(String name, int size) {
        return new DdmDataSetImportResult(true, name, size);
    }

    /**
     * Produces a failure with no name, size 0 and no message.
     */
    public static DdmDataSetImportResult fail() {
        return new DdmDataSetImportResult(false, null, 0);
    }

    public static DdmDataSetImportResult fail(String name,
            String message) {
        return new DdmDataSetImportResult(false, name, 0, message);
    }

    /**
     * Joins the exception's error messages with "; ". When the error list is null or empty, the
     * message stays null rather than becoming an empty string.
     */
    public static DdmDataSetImportResult fail(String name,NedbPortalBusinessException e) {
        String message = null;
        if (!CollectionUtils.isEmpty(e.getErrors())) {
            message = e.joinErrorMessages("; ");
        }
        return new DdmDataSetImportResult(false, name, 0, message);
    }
}
