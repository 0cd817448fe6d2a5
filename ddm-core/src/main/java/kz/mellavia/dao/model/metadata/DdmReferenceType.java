/*
 * Link kinds; the name DATASET is compared in the reference queries.
 */
package kz.mellavia.dao.model.metadata;

public enum DdmReferenceType {
    DATASET;
}
