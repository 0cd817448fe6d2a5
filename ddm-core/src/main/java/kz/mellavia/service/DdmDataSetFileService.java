/*
 * Declares per-data-set file storage keyed by data set code, an existence check, and packing
 * several data sets into one zip archive.
 */
package kz.mellavia.service;

import java.util.List;

import kz.mellavia.dao.model.DdmDataSet;
import kz.mellavia.dao.model.DdmDataSetFile;
import kz.mellavia.model.DataSetsZipResult;

public interface DdmDataSetFileService {
    void saveDataSetFile(DdmDataSetFile file, String dataSetCode);
    DdmDataSetFile getDataSetFile(String dataSetCode);
    void deleteDataSetFile(String dataSetCode);
    DataSetsZipResult getDataSetsZip(List<DdmDataSet> dataSets);
    boolean existsStoredDataSetFile(String dataSetCode);
}
