/*
 * Outcome of an answer, carried by DdmResponse: SUCCESS or FAIL.
 */
package kz.mellavia.model;

public enum RestStatus {
    SUCCESS,
    FAIL;
}
