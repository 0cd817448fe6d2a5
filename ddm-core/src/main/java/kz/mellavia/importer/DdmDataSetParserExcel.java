/*
 * Turns an Excel workbook into a DdmDataSet. The header row supplies the column names and must
 * include "code", each later row becomes a DdmDataItem, and the sheet name becomes the data set
 * code. Each cell goes to a filler chosen by its column: fromDate and toDate set the item dates,
 * metadata attributes select number or text fillers (wrapped to split comma lists), and unknown
 * columns are stored as text. init must run before parse because it fills the static filler maps.
 * Parser failures become DDM validation or format exceptions, and duplicate item codes raise
 * DdmKeyDuplicationException.
 */
package kz.mellavia.importer;

import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;

import kz.mellavia.dao.model.DdmDataItem;
import kz.mellavia.dao.model.DdmDataSet;
import kz.mellavia.dao.model.DdmDataSetFile;
import kz.mellavia.dao.model.metadata.DdmAttrMetadata;
import kz.mellavia.dao.model.metadata.DdmMetadata;
import kz.mellavia.dao.model.metadata.DdmMetadataType;
import kz.mellavia.excel.exception.ParseException;
import kz.mellavia.excel.exception.ParseFileSizeException;
import kz.mellavia.excel.parse.ExcelObjectModelParser;
import kz.mellavia.exception.DdmFormatImportException;
import kz.mellavia.exception.DdmKeyDuplicationException;
import kz.mellavia.exception.DdmValidationException;
import kz.mellavia.helper.ExceptionHelper;
import kz.mellavia.rest.exception.NedbPortalBusinessException;
import kz.mellavia.util.CommonUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
@Order(1)
public class DdmDataSetParserExcel implements DdmDataSetParser {

    private static final Logger LOG = LoggerFactory.getLogger(DdmDataSetParserExcel.class);

    /**
     * Used for dates held as text, e.g. "2020-01-31T10:15:00", which is read as local time in
     * DEFAULT_TIMEZONE.
     */
    private static final DateTimeFormatter DATES_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final String DEFAULT_TIMEZONE = "Asia/Almaty";

    /**
     * validateSheetHeader requires every name here and lists them all in its error message.
     */
    private static final List<String> REQUIRED_COLUMN_NAMES = Arrays.asList("code");
    /**
     * ableToParse accepts exactly these MIME types, the .xlsx and .xls Excel formats.
     */
    private static final List<String> ALLOWED_CONTENT_TYPES = Arrays.asList(
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/vnd.ms-excel");

    /**
     * Static maps shared by all instances and filled by init. The first is keyed by column name,
     * the second by attribute type.
     */
    private static Map<String, DdmItemFiller> PREDEFINED_CELLS_PROCESSORS = new HashMap<>();
    private static Map<DdmMetadataType, DdmItemFiller> METADATA_CELLS_PROCESSORS = new HashMap<>();

    private static final String LIST_CELL_VALUE_DELIMITER = ",";

    /**
     * Renders a cell as its displayed text, which the text and list fillers store or split.
     */
    private static DataFormatter defaultCellsFormatter = new DataFormatter();

    /**
     * Blank or empty cells add no key, so the item only holds columns that have content.
     */
    private static DdmItemFiller TEXT_CELL_PROCESSOR = (fieldName, cell, dataItem) -> {
        String value = getStringCellValue(cell);
        if (!StringUtils.isEmpty(value)) {
            dataItem.put(fieldName, value);
        }
    };

    /**
     * Blank cells are skipped. A string cell is parsed, so "12.5" becomes 12.5 and an empty string
     * is skipped. Other cells are read as numeric, and text that is not a number becomes a
     * validation error naming the column.
     */
    private static DdmItemFiller NUMBER_CELL_PROCESSOR = (fieldName, cell, dataItem) -> {
        try {
            if (Cell.CELL_TYPE_BLANK == cell.getCellType()) {
                return;
            }

            if (Cell.CELL_TYPE_STRING == cell.getCellType()) {
                String stringValue = getStringCellValue(cell);
                if (!StringUtils.isEmpty(stringValue)) {
                    dataItem.put(fieldName, Double.parseDouble(stringValue));
                }
            } else {
                dataItem.put(fieldName, cell.getNumericCellValue());
            }
        } catch (NumberFormatException e) {
            throw DdmValidationException.common(String.format("'%s' column should contain number values only", fieldName));
        }
    };

    /**
     * Filling the maps here rather than in a static block still completes before parse, because
     * Spring calls this once the bean is built.
     */
    @PostConstruct
    public void init() {
        initPredefinedCellProcessors();
        initMetadataCellProcessors();
    }

    private void initPredefinedCellProcessors() {
        // These two columns bypass metadata and set the item's date properties instead of adding a
        // map entry. Blank cells leave the dates unset.
        PREDEFINED_CELLS_PROCESSORS.put("fromDate", (fieldName, cell, dataItem) -> {
            if (Cell.CELL_TYPE_BLANK == cell.getCellType()) {
                return;
            }

            Date dateValue = extractDateFromCell(cell, "fromDate");
            dataItem.setFromDate(dateValue);
        });

        PREDEFINED_CELLS_PROCESSORS.put("toDate", (fieldName, cell, dataItem) -> {
            if (Cell.CELL_TYPE_BLANK == cell.getCellType()) {
                return;
            }

            Date dateValue = extractDateFromCell(cell, "toDate");
            dataItem.setToDate(dateValue);
        });
    }

    private void initMetadataCellProcessors() {
        // REFERENCE values are kept as plain text.
        METADATA_CELLS_PROCESSORS.put(DdmMetadataType.NUMBER, NUMBER_CELL_PROCESSOR);
        METADATA_CELLS_PROCESSORS.put(DdmMetadataType.TEXT, TEXT_CELL_PROCESSOR);
        METADATA_CELLS_PROCESSORS.put(DdmMetadataType.REFERENCE, TEXT_CELL_PROCESSOR);
    }

    @Override
    public boolean ableToParse(DdmDataSetFile file) {
        // A null file returns false. Only the declared content type is checked, not the bytes.
        return file != null && ALLOWED_CONTENT_TYPES.contains(file.getContentType());
    }

    @Override
    public DdmDataSet parse(String fileName, InputStream documentStream, DdmMetadata metadata) {
        List<DdmDataItem> items = new ArrayList<>();
        // The header checker fills this list and each row callback reads it by index, so the
        // header must be processed before any row.
        List<String> columnNames = new ArrayList<>();
        DdmDataSet dataSet = new DdmDataSet();

        Map<String, DdmItemFiller> metadataCellsProcessors = generateMetadataCellProcessors(metadata);

        ExcelObjectModelParser parser = ExcelObjectModelParser.builder()
                .headerChecker(header -> {
                    columnNames.addAll(header);
                    return validateSheetHeader(header);
                })
                .rowProcessor(row -> {
                    DdmDataItem item = getDataItemFromDocRow(row, columnNames, metadataCellsProcessors);

                    // The number is one more than the rows accepted so far, excluding the header.
                    // After 4 good rows the message reads "Row 5 has empty values only".
                    if (item == null || item.isEmpty()) {
                        throw DdmValidationException.common(String.format("Row %s has empty values only", items.size() + 1));
                    }

                    items.add(item);
                })
                .sheetNameProcessor(dataSet::setCode)
                .build();

        try {
            parser.parse(fileName, documentStream);
        } catch (ParseFileSizeException e) {
            LOG.warn(e.getMessage(), e);
            throw DdmValidationException.common(e.getMessage());
        } catch (ParseException e) {
            // Callbacks throw business exceptions such as validation errors. The parser's
            // ParseException is searched for one of these so it can be rethrown, and
            // DdmFormatImportException is used when none is found.
            NedbPortalBusinessException cause = ExceptionHelper.getCause(e, NedbPortalBusinessException.class);
            throw CommonUtils.nvl(cause, new DdmFormatImportException());
        }
        // The callback throws on its first call, naming it1's code, so one clash aborts the whole
        // import.
        dataSet.setItemsList(items, (it1, it2) -> {
            throw new DdmKeyDuplicationException(it1.getCode());
        });
        return dataSet;
    }

    /**
     * Maps each attribute name to its filler, wrapping the filler for list attributes.
     * Collectors.toMap throws IllegalStateException if two attributes share a name.
     */
    private Map<String, DdmItemFiller> generateMetadataCellProcessors(DdmMetadata metadata) {
        return metadata.getAttributes().stream()
                .collect(Collectors.toMap(DdmAttrMetadata::getName, attr -> {
                    DdmItemFiller valueCellProcessor = METADATA_CELLS_PROCESSORS.get(attr.getType());
                    if (attr.isList()) {
                        return getListCellProcessor(valueCellProcessor);
                    }
                    return valueCellProcessor;
                }));
    }

    /**
     * Splits the displayed text on commas and trims each part. Each part is written back into the
     * cell before the value filler runs, so a NUMBER filler sees a string cell and parses it. "1,
     * 2,3" gives [1.0, 2.0, 3.0] under the field, and the cell is left holding "3".
     */
    private DdmItemFiller getListCellProcessor(DdmItemFiller valueCellProcessor) {
        return (fieldName, cell, dataItem) -> {
            String listValue = getStringCellValue(cell);
            if (StringUtils.isEmpty(listValue)) {
                return;
            }
            DdmDataItem proxyListItem = new ProxyListItem(dataItem);

            Stream.of(listValue.split(LIST_CELL_VALUE_DELIMITER))
                    .map(String::trim)
                    .forEach(value -> {
                        cell.setCellValue(value);
                        valueCellProcessor.fillValue(fieldName, cell, proxyListItem);
                    });
        };
    }

    /**
     * Returns true or throws; it never returns false.
     */
    private boolean validateSheetHeader(List<String> header) {
        boolean headerContainsRequiredColumns = REQUIRED_COLUMN_NAMES.stream().allMatch(header::contains);
        if (headerContainsRequiredColumns) {
            return true;
        } else {
            throw DdmValidationException.common("Data Set import required the following columns: "
                    + StringUtils.collectionToCommaDelimitedString(REQUIRED_COLUMN_NAMES));
        }
    }

    /**
     * Only the first min(header size, row size) cells are read. Cells past the header are ignored,
     * and missing trailing cells leave fields unset. A predefined column name takes precedence
     * over a metadata attribute with the same name.
     */
    private DdmDataItem getDataItemFromDocRow(
            List<Cell> row,
            List<String> columnNames,
            Map<String, DdmItemFiller> metadataCellsProcessors) {
        DdmDataItem item = new DdmDataItem();

        for (int i = 0; i < Math.min(columnNames.size(), row.size()); i++) {
            String columnName = columnNames.get(i);
            Cell columnCell = row.get(i);

            if (PREDEFINED_CELLS_PROCESSORS.containsKey(columnName)) {
                DdmItemFiller specificFieldFiller = PREDEFINED_CELLS_PROCESSORS.get(columnName);
                if (specificFieldFiller != null) {
                    specificFieldFiller.fillValue(columnName, columnCell, item);
                }
            } else {
                DdmItemFiller metadataFieldFiller = metadataCellsProcessors.getOrDefault(columnName, TEXT_CELL_PROCESSOR);
                metadataFieldFiller.fillValue(columnName, columnCell, item);
            }
        }
        return item;
    }

    /**
     * A date-formatted cell is read directly. isCellDateFormatted can throw IllegalStateException
     * for a cell that is not numeric, and that case is treated as "not a date". Other cells must
     * hold text in DATES_FORMAT; empty text returns null and anything else is a validation error
     * naming the column.
     */
    private static Date extractDateFromCell(Cell cell, String columnName) {
        boolean isDateField = false;
        try {
            isDateField = DateUtil.isCellDateFormatted(cell);
        } catch (IllegalStateException e) {
            LOG.warn("Expected date field in excel doc, but found other type");
        }

        if (isDateField) {
            return cell.getDateCellValue();
        }

        String dateString = cell.getStringCellValue();
        if (StringUtils.isEmpty(dateString)) {
            return null;
        }

        try {
            return Date.from(LocalDateTime.parse(dateString, DATES_FORMAT)
                    .atZone(ZoneId.of(DEFAULT_TIMEZONE))
                    .toInstant());
        } catch (DateTimeParseException e) {
            throw DdmValidationException.common(String.format("'%s' column should contain date values only", columnName));
        }
    }

    /**
     * A null cell reads as an empty string. Formula cells use their cached result, and every other
     * cell uses its formatted display text.
     */
    private static String getStringCellValue(Cell cell) {
        if (cell == null) {
            return "";
        }

        if (Cell.CELL_TYPE_FORMULA == cell.getCellType()) {
            return getFormulaCellValue(cell);
        }

        return defaultCellsFormatter.formatCellValue(cell);
    }

    /**
     * Tries the cached string result first and falls back to the cached number as text, e.g. 3.0
     * gives "3.0".
     */
    private static String getFormulaCellValue(Cell cell) {
        try {
            return cell.getStringCellValue();
        } catch (IllegalStateException e) {
            LOG.warn(e.getMessage(), e);
            return String.valueOf(cell.getNumericCellValue());
        }
    }

    /**
     * Writes one cell's value into the item under the given field name.
     */
    public interface DdmItemFiller {
        void fillValue(String fieldName, Cell cell, DdmDataItem dataItem);
    }

    private static class ProxyListItem extends DdmDataItem {

        private DdmDataItem dataItem;

        public ProxyListItem(DdmDataItem dataItem) {
            this.dataItem = dataItem;
        }

        @Override
        public Object put(String key, Object value) {
            // Creates the list on the first value for the key. put returns add's boolean result,
            // not the previous value.
            @SuppressWarnings("unchecked")
            List<Object> list = (List<Object>) dataItem.computeIfAbsent(key, k -> new ArrayList<>());
            return list.add(value);
        }
    }
}
