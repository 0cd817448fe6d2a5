/*
 * Comparison operations a filter item can apply to an attribute value.
 */
package kz.mellavia.model;

public enum FilterOperation {
    
    EQ,
    LIKE,
    GT,
    GTE,
    LT,
    LTE,
    EMPTY,
    NOT_EMPTY;
}
