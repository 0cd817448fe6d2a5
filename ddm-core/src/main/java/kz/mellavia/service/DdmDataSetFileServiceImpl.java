/*
 * Keeps one file per data set code in the repository and turns lists of data sets into zip
 * archives. When no file is stored for a code, reading one falls back to generating it from the
 * data set itself, so a data set that was never uploaded can still be zipped. The archive holds
 * one folder per data set code. Each folder contains the data set file and a code.json copy of the
 * data set, which is the layout DdmDataSetImportServiceImpl reads back.
 */
package kz.mellavia.service;

import com.google.common.base.Throwables;
import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kz.mellavia.dao.model.DdmDataSet;
import kz.mellavia.dao.model.DdmDataSetFile;
import kz.mellavia.dao.repository.DdmDataSetFileRepository;
import kz.mellavia.exception.DdmNotFoundException;
import kz.mellavia.helper.TransformationHelper;
import kz.mellavia.model.DataSetsZipResult;
import kz.mellavia.util.CommonUtils;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("ddmDataSetFileService")
public class DdmDataSetFileServiceImpl implements DdmDataSetFileService {
    private static final Logger LOGGER = LoggerFactory.getLogger(DdmDataSetFileService.class);

    @Autowired
    private DdmDataSetService ddmDataSetService;
    @Autowired
    private DdmDataSetFileRepository fileRepository;
    @Autowired
    private DdmDataSetFileCreator ddmDataSetFileCreator;

    @Override
    public void saveDataSetFile(DdmDataSetFile file, String dataSetCode) {
        // nvl is used to default a missing filename to the data set code before storing, so the
        // zip export always has a name to use for the entry.
        file.setFilename(CommonUtils.nvl(file.getFilename(), dataSetCode));
        fileRepository.saveDataSetFile(file, dataSetCode);
    }

    @Override
    public DdmDataSetFile getDataSetFile(String dataSetCode) {
        DdmDataSetFile dataSetFile = fileRepository.findDataSetFile(dataSetCode);
        // Without a stored file, the creator builds one from the data set read for this code, and
        // errors from that read or from the creator reach the caller.
        if (dataSetFile == null) {
            return createDataSetFile(dataSetCode);
        }
        return dataSetFile;
    }

    @Override
    public void deleteDataSetFile(String dataSetCode) {
        fileRepository.deleteDataSetFile(dataSetCode);
    }

    @Override
    public DataSetsZipResult getDataSetsZip(List<DdmDataSet> dataSets) {
        DataSetsZipResult result = new DataSetsZipResult();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (ZipOutputStream zipOS = new ZipOutputStream(baos)) {
            zipDataSets(dataSets, zipOS, result.getNotFoundDataSetNames());
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            // The checked IOException is logged, then rethrown wrapped in an unchecked exception.
            throw Throwables.propagate(e);
        }
        // This runs after try-with-resources has closed zipOS, and closing writes the zip central
        // directory; taking the bytes inside the block would give an incomplete archive.
        result.setResult(ByteSource.wrap(baos.toByteArray()));
        return result;
    }

    private void zipDataSets(List<DdmDataSet> dataSets, ZipOutputStream zipOS, List<String> notFoundDataSetNames) throws IOException {
        for (DdmDataSet dataSet : dataSets) {
            String code = dataSet.getCode();
            try {
                DdmDataSetFile dataSetFile = getDataSetFile(code);
                // Each data set becomes a folder named by its code, joined by File.separator,
                // holding its file under the stored filename and then code.json. For example, code
                // DS1 with file rates.xlsx gives DS1/rates.xlsx and DS1/DS1.json.
                zipOS.putNextEntry(new ZipEntry(code + File.separator + dataSetFile.getFilename()));
                ByteStreams.copy(dataSetFile.getContent(), zipOS);
                zipOS.putNextEntry(new ZipEntry(code + File.separator + code + ".json"));
                // The JSON copy is the whole data set object, metadata included, which the import
                // side parses to restore it and to find the data sets it references.
                ByteStreams.copy(IOUtils.toInputStream(TransformationHelper.javaToJson(dataSet)), zipOS);
            } catch (DdmNotFoundException e) {
                // A data set reported as not found is skipped and its code is collected in the
                // result's not-found list, so one missing data set does not abort the whole
                // archive.
                notFoundDataSetNames.add(code);
            }
        }
    }

    @Override
    public boolean existsStoredDataSetFile(String dataSetCode) {
        return fileRepository.existsDataSetFile(dataSetCode);
    }

    private DdmDataSetFile createDataSetFile(String dataSetCode) {
        // Reached only when no stored file exists; DdmDataSetFileCreator builds the file from the
        // data set read for this code.
        DdmDataSet dataSet = ddmDataSetService.getDataSetForRead(dataSetCode);
        return ddmDataSetFileCreator.create(dataSet);
    }
}
