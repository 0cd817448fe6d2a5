/*
 * Checked exception for a workbook that cannot be read, built from a message or from a cause.
 */
package kz.mellavia.excel.exception;

/**
 * Reading a workbook failed; the cause tells why.
 */
public class ParseException extends Exception {

    public ParseException(String message) {
        super(message);
    }

    public ParseException(Throwable cause) {
        super(cause);
    }
}
