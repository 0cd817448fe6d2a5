/*
 * Subtype of ParseException, so callers can tell a too-large file apart.
 */
package kz.mellavia.excel.exception;

/**
 * The workbook is larger than the parser takes.
 */
public class ParseFileSizeException extends ParseException {

    public ParseFileSizeException(String message) {
        super(message);
    }
}
