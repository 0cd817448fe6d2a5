/*
 * Reports the outcome of parsing one data set: either success with the parsed DdmDataSet, or
 * failure with an optional message. Each factory sets the data set or the message, never both. A
 * failed result therefore has a null data set, and a successful one has a null message.
 */
package kz.mellavia.model;

import java.util.stream.Collectors;

import kz.mellavia.dao.model.DdmDataSet;
import kz.mellavia.rest.exception.NedbPortalBusinessException;

import org.springframework.util.CollectionUtils;

public class DdmDataSetParseResult {

    private boolean success;
    private String message;
    private DdmDataSet dataSet;

    public DdmDataSetParseResult() {
    }

    private DdmDataSetParseResult(boolean success) {
        this.success = success;
    }

    private DdmDataSetParseResult(boolean success, DdmDataSet dataSet) {
        this.success = success;
        this.dataSet = dataSet;
    }

    private DdmDataSetParseResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public DdmDataSet getDataSet() {
        return dataSet;
    }

    public String getMessage() {
        return message;
    }

    public static DdmDataSetParseResult success(DdmDataSet dataSet) {
        return new DdmDataSetParseResult(true, dataSet);
    }

    public static DdmDataSetParseResult fail() {
        return new DdmDataSetParseResult(false);
    }

    public static DdmDataSetParseResult fail(String message) {
        return new DdmDataSetParseResult(false, message);
    }

    /**
     * Renders each error as its message, followed by ": " and the string form of its object ids
     * when it has any, and joins them with "; ". For example, an error "Missing name" with no ids
     * contributes just "Missing name". The message stays null when the exception carries no
     * errors.
     */
    public static DdmDataSetParseResult fail(NedbPortalBusinessException e) {
        String message = null;
        if (!CollectionUtils.isEmpty(e.getErrors())) {
            message = e.getErrors().stream()
                    .map(err -> err.getMessage() +
                            (CollectionUtils.isEmpty(err.getObjectIds()) ? "" : ": " + err.getObjectIds()))
                    .collect(Collectors.joining("; "));
        }
        return new DdmDataSetParseResult(false, message);
    }
}
