package kz.mellavia.validate;

/**
 * Marker group for data set validation; it is sequenced after the default group, so it runs only when the default
 * constraints pass.
 */
public interface DdmDataSetValidationGroup {
}
