/*
 * Kinds of error; BAD_REQUEST is its only value.
 */
package kz.mellavia.model.error;

public enum ErrorType {
    BAD_REQUEST;
}
