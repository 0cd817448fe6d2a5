/*
 * Imports data sets from single files or zip archives, picks a parser bean by file type, and saves
 * both the parsed data set and its source file. Zip import is driven by the .json entries. For
 * each one, the data sets it references are imported first through recursion. Then either an Excel
 * file in the same folder is parsed with the JSON's metadata, or the JSON data set is saved
 * directly. One BatchImportContext per zip import prevents repeats and reports reference cycles.
 * Every scan reopens the ByteSource, and failures become per-data-set results rather than
 * exceptions.
 */
package kz.mellavia.service;

import com.google.common.base.Throwables;
import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kz.mellavia.dao.model.DdmDataSet;
import kz.mellavia.dao.model.DdmDataSetFile;
import kz.mellavia.dao.model.metadata.DdmAttrMetadata;
import kz.mellavia.dao.model.metadata.DdmMetadata;
import kz.mellavia.dao.model.metadata.DdmMetadataType;
import kz.mellavia.dao.model.metadata.DdmReferenceType;
import kz.mellavia.exception.DdmFormatImportException;
import kz.mellavia.exception.DdmNotFoundException;
import kz.mellavia.helper.TransformationHelper;
import kz.mellavia.importer.DdmDataSetParser;
import kz.mellavia.model.DdmDataSetImportResult;
import kz.mellavia.model.DdmDataSetParseResult;
import kz.mellavia.model.ErrorCodes;
import kz.mellavia.rest.exception.NedbPortalBusinessException;
import kz.mellavia.util.CommonUtils;
import kz.mellavia.util.DdmDataSetHelper;
import kz.mellavia.util.DdmMediaTypes;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service("ddmDataSetImportService")
public class DdmDataSetImportServiceImpl implements DdmDataSetImportService {

    private static final Logger LOG = LoggerFactory.getLogger(DdmDataSetImportService.class);

    /**
     * Set once by the initializer below and used only by getDataSetReferenceCodes to gather extra
     * reference codes from a data set.
     */
    private DdmDataSetHelper<String> dataSetHelper;

    {
        // Depends only on the attribute metadata and ignores the value: a REFERENCE attribute
        // whose link rel is DATASET yields the link id, and every other attribute yields null.
        BiFunction<Object, DdmAttrMetadata, String> getReferenceId =
                (value, meta) -> {
                    if (DdmMetadataType.REFERENCE == meta.getType()
                            && DdmReferenceType.DATASET == meta.getLink().getRel()) {
                        return meta.getLink().getId();
                    }
                    return null;
                };

        dataSetHelper = new DdmDataSetHelper<>(getReferenceId);
    }

    @Autowired
    private DdmDataSetService ddmDataSetService;
    @Autowired
    private DdmMetadataService ddmMetadataService;
    /**
     * Holds every DdmDataSetParser bean; parse picks one whose ableToParse accepts the file.
     */
    @Autowired
    private List<DdmDataSetParser> parsers;
    @Autowired
    private DdmDataSetFileService ddmDataSetFileService;

    @Override
    public DdmDataSetImportResult importDataSet(DdmDataSetFile file) {
        // The data set code is the file name without its extension, so rates.xlsx gives rates, and
        // the metadata stored under that code guides parsing.
        String dataSetCode = getDataSetCode(file);
        DdmMetadata metadata = getDataSetMetadata(dataSetCode);
        return importDataSetExcel(file, metadata);
    }

    @Override
    public DdmDataSetParseResult parseDataSet(DdmDataSetFile file, String dataSetCode) {
        try {
            DdmMetadata metadata = getDataSetMetadata(dataSetCode);
            DdmDataSet dataSet = parse(file, metadata);
            return DdmDataSetParseResult.success(dataSet);
        } catch (NedbPortalBusinessException e) {
            LOG.debug("Domain DataSet parse failed", e);
            return DdmDataSetParseResult.fail(e);
        } catch (Exception e) {
            LOG.error("Domain DataSet parse failed", e);
            return DdmDataSetParseResult.fail(ErrorCodes.getMessage("common_0005"));
        }
    }

    @Override
    public List<DdmDataSetImportResult> importDataSetsZip(ByteSource source) {
        // Rejects a null or empty archive with DdmFormatImportException before any scan.
        checkSourceStreamNotEmpty(source);
        // One context per call, so deduplication and cycle tracking cover exactly this archive.
        BatchImportContext context = new BatchImportContext();

        List<DdmDataSetImportResult> results = new ArrayList<>();
        // Visits every file entry in archive order but passes on only its name, and importDataSets
        // rescans the archive for it. Non-JSON names yield nothing, and so does a JSON already
        // imported as a reference. For example, if a.json references b, reaching a.json first
        // imports b and then a, and the later visit to b.json adds nothing.
        forEachZipEntryFile(source, (entry, bytes) -> {
            results.addAll(importDataSets(source, getFileName(entry), context));
        });
        return results;
    }

    @Override
    public List<String> getDataSetsFilesList(ByteSource source) {
        checkSourceStreamNotEmpty(source);
        List<String> filesList = new ArrayList<>();
        forEachZipEntryFile(source, (entry, bytes) -> {
           // The base name drops both folder and extension, so DS1/DS1.json gives DS1. Every
           // non-directory entry is listed, so a folder holding an Excel file and a JSON
           // contributes two names.
           filesList.add(FilenameUtils.getBaseName(getFileName(entry)));
        });
        return filesList;
    }

    private List<DdmDataSetImportResult> importDataSets(ByteSource source,
                                                        String dataSetFileName,
                                                        BatchImportContext context) {
        // cycleDataSets holds the names on the current recursion path and must be checked before
        // processedDataSets, which also contains them; otherwise a cycle would silently return
        // nothing. For example, if a references b and b references a, importing a reaches b, b
        // reaches a.json and records a failure, then b and a still import.
        if (context.cycleDataSets.contains(dataSetFileName)) {
            return Collections.singletonList(DdmDataSetImportResult.fail(dataSetFileName, "Detected cycle reference"));
        }
        if (context.processedDataSets.contains(dataSetFileName)) {
            return Collections.emptyList();
        }
        // The name is marked before its references are processed so the recursive calls see it.
        // The path mark is removed afterwards, but the processed mark stays for the rest of the
        // batch.
        context.cycleDataSets.add(dataSetFileName);
        context.processedDataSets.add(dataSetFileName);
        List<DdmDataSetImportResult> result = new ArrayList<>();

        // Entries are matched by bare file name, so same-named files in different folders are all
        // handled in this one call.
        processZipEntry(source, dataSetFileName, (entry, bytes) -> {
            // Only the JSON entry drives the import; any Excel file is found separately by folder
            // below.
            if (!entry.getName().endsWith(".json")) {
                return;
            }
            DdmDataSet dataSet = parseDataSetJson(new String(bytes));
            // Unparseable JSON was already logged and produces no result entry at all.
            if (dataSet == null) {
                return;
            }
            // referenced data sets are imported first
            Set<String> dataSetReferenceCodes = getDataSetReferenceCodes(dataSet);
            dataSetReferenceCodes.forEach(code -> {
                // Each code becomes code.json, the name getDataSetsZip writes. A code with no such
                // entry in the archive yields no result but is still marked processed.
                String fileName = code + ".json";
                result.addAll(importDataSets(source, fileName, context));
            });
            // An Excel file in the same folder as the JSON takes precedence and is parsed with the
            // JSON's metadata; without one, the JSON data set itself is stored.
            DdmDataSetFile excelFile = findExcelFile(source, getParentPath(entry));
            if (excelFile != null) {
                DdmMetadata metadata = CommonUtils.nvl(dataSet, new DdmDataSet()).getMetadata();
                result.add(importDataSetExcel(excelFile, metadata));
            } else {
                result.add(importDataSetJson(getFileName(entry), dataSet));
            }
        });
        context.cycleDataSets.remove(dataSetFileName);
        return result;
    }

    private Set<String> getDataSetReferenceCodes(DdmDataSet dataSet) {
        // Collects the link ids of attributes that reference a data set, then adds what the helper
        // maps from the data set; because this is a Set, a code found twice is imported once.
        Set<String> linkedDataSetCodes = dataSet.getMetadata().getAttributes().stream()
                .filter(attr -> DdmMetadataType.REFERENCE.equals(attr.getType()))
                .filter(attr -> DdmReferenceType.DATASET.equals(attr.getLink().getRel()))
                .map(attr -> attr.getLink().getId())
                .collect(Collectors.toSet());
        linkedDataSetCodes.addAll(dataSetHelper.mapAttributeValues(dataSet));
        return linkedDataSetCodes;
    }

    private DdmDataSetImportResult importDataSetExcel(DdmDataSetFile file, DdmMetadata metadata) {
        try {
            String dataSetCode = getDataSetCode(file);
            // The content stream is buffered into bytes because it is read twice: once by the
            // parser now, and again when saveDataSet stores the file.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            IOUtils.copy(file.getContent(), baos);
            byte[] bytes = baos.toByteArray();
            file.setContent(new ByteArrayInputStream(bytes));
            DdmDataSet dataSet = parse(file, metadata);
            // The given metadata replaces whatever the parser set, and a non-empty code taken from
            // the file name replaces the parsed code.
            dataSet.setMetadata(metadata);
            if (!StringUtils.isEmpty(dataSetCode)) {
                dataSet.setCode(dataSetCode);
            }
            // Takes the version of the stored data set with this code, or null when it cannot be
            // read, before saving.
            dataSet.setVersion(getDataSetVersion(dataSet));
            saveDataSet(file, bytes, dataSet);
            return DdmDataSetImportResult.success(dataSet.getCode(), dataSet.size());
        } catch (NedbPortalBusinessException e) {
            LOG.debug("Domain DataSet import failed", e);
            return DdmDataSetImportResult.fail(file.getFilename(), e);
        } catch (Exception e) {
            LOG.error("Domain DataSet import failed", e);
            return DdmDataSetImportResult.fail(file.getFilename(), ErrorCodes.getMessage("common_0005"));
        }
    }

    private DdmDataSetImportResult importDataSetJson(String fileName, DdmDataSet dataSet) {
        try {
            if (dataSet != null) {
                // An existing code is updated and a new one is saved.
                if (ddmDataSetService.isDataSetExists(dataSet.getCode())) {
                    ddmDataSetService.updateDataSet(dataSet.getCode(), dataSet);
                } else {
                    ddmDataSetService.saveDataSet(dataSet);
                }
                return DdmDataSetImportResult.success(dataSet.getCode(), dataSet.size());
            } else {
                return DdmDataSetImportResult.fail();
            }
        } catch (NedbPortalBusinessException e) {
            LOG.debug("Domain DataSet import failed", e);
            return DdmDataSetImportResult.fail(fileName, e);
        } catch (Exception e) {
            LOG.error("Domain DataSet import failed", e);
            return DdmDataSetImportResult.fail(fileName, ErrorCodes.getMessage("common_0005"));
        }
    }

    private DdmDataSet parse(DdmDataSetFile file, DdmMetadata metadata) {
        // findAny gives no fixed choice when several parsers accept the file, and when none
        // accepts it DdmFormatImportException is thrown.
        DdmDataSetParser importer = parsers.stream().filter(imp -> imp.ableToParse(file)).findAny()
                .orElseThrow(DdmFormatImportException::new);
        return importer.parse(file.getFilename(), file.getContent(), metadata);
    }

    private String getDataSetCode(DdmDataSetFile file) {
        return file.getFileNameWithoutExt();
    }

    private void saveDataSet(DdmDataSetFile file, byte[] bytes, DdmDataSet dataSet) {
        // The data set is stored before its file, and the content is reset to a fresh stream
        // because parsing consumed the previous one.
        ddmDataSetService.saveDataSet(dataSet);
        file.setContent(new ByteArrayInputStream(bytes));
        ddmDataSetFileService.saveDataSetFile(file, dataSet.getCode());
    }

    private DdmDataSet parseDataSetJson(String json) {
        try {
            return TransformationHelper.jsonToJava(json, DdmDataSet.class);
        } catch (Exception e) {
            LOG.error("Cannot parse dataset json: " + json, e);
            return null;
        }
    }

    private DdmDataSetFile findExcelFile(ByteSource source, String parent) {
        // Rescans the archive and returns the first entry whose folder equals parent and whose
        // probed media type is an Excel type, or null when none matches. For example, parent DS1/
        // matches DS1/rates.xlsx but not DS2/rates.xlsx.
        return forEachZipEntryFile(source, (entry, bytes) -> {
            String name = getFileName(entry);
            String contentType = DdmMediaTypes.probeFileType(name);
            if (parent.equals(getParentPath(entry))
                    && DdmMediaTypes.EXCEL_TYPES.contains(contentType)) {
                DdmDataSetFile dsFile = new DdmDataSetFile();
                dsFile.setFilename(name);
                dsFile.setContent(new ByteArrayInputStream(bytes));
                dsFile.setContentType(contentType);
                return dsFile;
            }
            return null;
        });
    }

    private String getParentPath(ZipEntry entry) {
        // The full path keeps the trailing separator, so DS1/DS1.json gives DS1/ and comparing
        // parents compares whole folders.
        return FilenameUtils.getFullPath(entry.getName());
    }

    private void processZipEntry(ByteSource source, String fileName, BiConsumer<ZipEntry, byte[]> zipEntryConsumer) {
        forEachZipEntryFile(source, (entry, bytes) -> {
            // Compares only the name after the last separator, ignoring the folder.
            if (fileName.equals(getFileName(entry))) {
                zipEntryConsumer.accept(entry, bytes);
            }
        });
    }

    private String getFileName(ZipEntry entry) {
        return FilenameUtils.getName(entry.getName());
    }

    private void forEachZipEntryFile(ByteSource source, BiConsumer<ZipEntry, byte[]> zipEntryConsumer) {
        forEachZipEntryFile(source, (zipEntry, bytes) -> {
            // Always returns null, so the underlying loop visits every entry.
            zipEntryConsumer.accept(zipEntry, bytes);
            return null;
        });
    }

    // Iteration stops at the first non-null result of the function
    private <T> T forEachZipEntryFile(ByteSource source, BiFunction<ZipEntry, byte[], T> zipEntryFunction) {
        // openBufferedStream opens a new stream on each call, which lets this loop run nested
        // inside another scan of the same source without sharing position.
        try (InputStream in = source.openBufferedStream()) {
            try (ZipInputStream zipIS = new ZipInputStream(in)) {
                for (ZipEntry entry; (entry = zipIS.getNextEntry()) != null; ) {
                    if (entry.isDirectory()) {
                        continue;
                    }
                    // The whole entry is read into memory first, so a callback may keep or reparse
                    // the bytes after the stream moves on.
                    byte[] data = ByteStreams.toByteArray(zipIS);
                    T result = zipEntryFunction.apply(entry, data);
                    if (result != null) {
                        return result;
                    }
                }
            }
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
            // IO failures abort the whole batch instead of producing a per-file result.
            throw Throwables.propagate(e);
        }
        return null;
    }

    private DdmMetadata getDataSetMetadata(String dataSetCode) {
        // A null code, or one with no stored metadata, yields empty metadata, so parsing proceeds
        // instead of failing.
        if (dataSetCode == null) {
            return new DdmMetadata();
        }
        try {
            return ddmMetadataService.getDataSetMetadata(dataSetCode);
        } catch (DdmNotFoundException e) {
            return new DdmMetadata();
        }
    }

    private Long getDataSetVersion(DdmDataSet dataSet) {
        // Any failure, including having no stored data set, is swallowed and yields null.
        try {
            DdmDataSet dataSetDb = ddmDataSetService.getDataSetForRead(dataSet.getCode());
            return dataSetDb.getVersion();
        } catch (Exception ignored) {
        }
        return null;
    }

    private void checkSourceStreamNotEmpty(ByteSource source) {
        try {
            // ByteSource.isEmpty can throw IOException, which is rethrown unchecked below.
            if (source == null || source.isEmpty()) {
                throw new DdmFormatImportException();
            }
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
            throw Throwables.propagate(e);
        }
    }

    /**
     * Per-batch state: processedDataSets holds every name started in this import, while
     * cycleDataSets holds only those still on the recursion stack.
     */
    private class BatchImportContext {
        HashSet<String> processedDataSets = new HashSet<>();
        HashSet<String> cycleDataSets = new HashSet<>();
    }
}
