/*
 * Declares four operations: importing a data set from one file, parsing a file against a data
 * set's metadata without saving, importing a zip of data sets, and listing a zip's file names.
 */
package kz.mellavia.service;

import com.google.common.io.ByteSource;

import java.util.List;

import kz.mellavia.dao.model.DdmDataSetFile;
import kz.mellavia.model.DdmDataSetImportResult;
import kz.mellavia.model.DdmDataSetParseResult;

public interface DdmDataSetImportService {

    DdmDataSetImportResult importDataSet(DdmDataSetFile file);
    DdmDataSetParseResult parseDataSet(DdmDataSetFile file, String dataSetCode);
    List<DdmDataSetImportResult> importDataSetsZip(ByteSource source);
    List<String> getDataSetsFilesList(ByteSource source);
}
