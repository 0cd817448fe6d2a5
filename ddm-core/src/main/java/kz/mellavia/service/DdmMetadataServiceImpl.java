/*
 * Delegates to the data set service. Reads go through getDataSet, so the returned metadata carries
 * generated reference links. An update loads the set, swaps in the new metadata and saves the
 * whole set, so saveDataSet's validation, item reference checks, versioning and snapshot all
 * apply.
 */
package kz.mellavia.service;

import kz.mellavia.dao.model.DdmDataSet;
import kz.mellavia.dao.model.metadata.DdmMetadata;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.stereotype.Service;

@Service("ddmMetadataService")
public class DdmMetadataServiceImpl implements DdmMetadataService {

    @Autowired
    private DdmDataSetService ddmDataSetService;

    @Override
    public DdmMetadata getDataSetMetadata(String domainSetCode) {
        DdmDataSet dataSet = ddmDataSetService.getDataSet(domainSetCode);
        return dataSet.getMetadata();
    }

    @Override
    @CacheEvict(value = "DDM_DATASET_CACHE", key = "#domainSetCode")
    public DdmMetadata updateDataSetMetadata(String domainSetCode, DdmMetadata metadata) {
        DdmDataSet dataSet = ddmDataSetService.getDataSet(domainSetCode);
        dataSet.setMetadata(metadata);
        DdmDataSet updatedDataSet = ddmDataSetService.saveDataSet(dataSet);
        return updatedDataSet.getMetadata();
    }
}
