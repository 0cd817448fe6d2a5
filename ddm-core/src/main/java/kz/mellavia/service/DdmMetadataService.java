/*
 * Reads and replaces the metadata of a data set identified by its code.
 */
package kz.mellavia.service;

import kz.mellavia.dao.model.metadata.DdmMetadata;

public interface DdmMetadataService {
    DdmMetadata getDataSetMetadata(String domainSetCode);

    DdmMetadata updateDataSetMetadata(String domainSetCode, DdmMetadata metadata);
}
