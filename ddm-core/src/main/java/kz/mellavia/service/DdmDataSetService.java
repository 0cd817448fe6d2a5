/*
 * Declares reads, an existence check and writes for data sets by code; the file and import
 * services use getDataSetForRead, isDataSetExists, updateDataSet and saveDataSet from it.
 */
package kz.mellavia.service;

import java.util.List;

import kz.mellavia.dao.model.DdmDataSet;

public interface DdmDataSetService {
    List<DdmDataSet> getAllDataSets();
    List<DdmDataSet> getAllDataSetsWithItems();
    DdmDataSet getDataSet(String dataSetCode);
    DdmDataSet getDataSet(String dataSetCode, int referenceDepth);
    DdmDataSet getDataSetForRead(String dataSetCode);
    boolean isDataSetExists(String dataSetCode);
    DdmDataSet createDataSet(DdmDataSet dataSet);
    DdmDataSet updateDataSet(String dataSetCode, DdmDataSet dataSet);
    DdmDataSet saveDataSet(DdmDataSet dataSet);
    void deleteDataSet(String dataSetCode);
}
