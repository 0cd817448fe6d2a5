/*
 * Attribute types; their names are stored in JSON and compared in SQL.
 */
package kz.mellavia.dao.model.metadata;

public enum DdmMetadataType {
    NUMBER,
    TEXT,
    REFERENCE;
}
