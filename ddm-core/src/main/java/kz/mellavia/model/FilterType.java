/*
 * Decides whether a filter's items must all match, or any one.
 */
package kz.mellavia.model;

public enum FilterType {
    
    AND,
    OR;
}
