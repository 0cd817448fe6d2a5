/*
 * Renders a data set as an XLSX file with a single sheet named "Data". Row 0 holds the attribute
 * names, and each later row holds one item in getItemsList order. The row provider returns null
 * once the row number passes the data set size. The workbook is written fully into memory and
 * returned as a byte stream, named after the data set code.
 */
package kz.mellavia.service;

import com.google.common.net.MediaType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import kz.mellavia.dao.model.DdmDataItem;
import kz.mellavia.dao.model.DdmDataSet;
import kz.mellavia.dao.model.DdmDataSetFile;
import kz.mellavia.dao.model.metadata.DdmAttrMetadata;
import kz.mellavia.dao.model.metadata.DdmMetadata;
import kz.mellavia.excel.parse.ExcelCreator;
import kz.mellavia.util.CommonUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class DdmDataSetFileCreatorExcel implements DdmDataSetFileCreator {

    private static final Logger LOG = LoggerFactory.getLogger(DdmDataSetFileCreatorExcel.class);

    @Override
    public DdmDataSetFile create(DdmDataSet dataSet) {
        // Column order comes from this set's iteration order and is reused for the header and
        // every row, so each cell lines up with its header.
        Set<String> columnNames = dataSet.getAllAttributeNames();
        ExcelCreator excelCreator = ExcelCreator.builder()
                .sheetNames(Collections.singletonList("Data"))
                .rowValuesProvider((sheetName, row) -> {
                    // Row n maps to item n-1. With a size of 3, rows 0 to 3 produce values and row
                    // 4 gets null.
                    if (row > dataSet.size()) {
                        return null;
                    }

                    if (row == 0) {
                        return new ArrayList<>(columnNames);
                    }

                    DdmDataItem item = dataSet.getItemsList().get(row - 1);
                    DdmMetadata metadata = dataSet.getMetadata();
                    return columnNames.stream()
                            .map(attributeName -> toStringValue(item.get(attributeName), metadata.getAttribute(attributeName)))
                            .collect(Collectors.toList());
                })
                .build();
        InputStream content = writeExcelToStream(excelCreator);
        DdmDataSetFile file = new DdmDataSetFile();
        // The file name is the data set code plus ".xlsx", and the content type is Guava's OOXML
        // spreadsheet media type.
        file.setFilename(dataSet.getCode() + ".xlsx");
        file.setContentType(MediaType.OOXML_SHEET.toString());
        file.setContent(content);
        return file;
    }

    /**
     * For a list attribute, an iterable value is joined with ", ", so elements a and b become "a,
     * b". A null value becomes "", and anything else uses its toString.
     */
    private String toStringValue(Object value, DdmAttrMetadata attrMetadata) {
        if (value instanceof Iterable && attrMetadata.isList()) {
            return StringUtils.join((Iterable<?>) value, ", ");
        }
        return CommonUtils.nvl(value, "").toString();
    }

    /**
     * On IOException the error is logged and null is returned, so the file is built with null
     * content instead of the call throwing.
     */
    private InputStream writeExcelToStream(ExcelCreator excelCreator) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            excelCreator.write(outputStream);
            return new ByteArrayInputStream(outputStream.toByteArray());
        } catch (IOException e) {
            LOG.error("Cannot create dataset file", e);
            return null;
        }
    }
}
