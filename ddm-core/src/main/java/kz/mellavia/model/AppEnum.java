/*
 * Plain two-value enum; no logic here depends on its order.
 */
package kz.mellavia.model;

/**
 * The part of the program an error comes from.
 */
public enum AppEnum {
    DDM,
    SERVICES;
}
