/*
 * Reads the first sheet of an .xls or .xlsx workbook and passes its parts to callbacks set through
 * the builder. The sheet name comes first, then the header row as formatted text, then each later
 * row as a list of cells. The header checker decides whether rows are read at all. Every failure,
 * a callback's included, reaches the caller as ParseException; an oversize file arrives as
 * ParseFileSizeException.
 */
package kz.mellavia.excel.parse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kz.mellavia.excel.exception.ParseException;
import kz.mellavia.excel.exception.ParseFileSizeException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BoundedInputStream;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Reads the first sheet of an .xls or .xlsx workbook: its name, its header row, then every other
 * row as cells from column 0.
 */
public class ExcelObjectModelParser {

    /**
     * 20 MiB, that is 20,971,520 bytes.
     */
    private static final int MAX_FILE_SIZE = 20 * 1024 * 1024;

    private Function<List<String>, Boolean> headerChecker = header -> true;
    private Consumer<List<Cell>> rowProcessor = row -> {
    };
    private Consumer<String> sheetNameProcessor = name -> {
    };

    private ExcelObjectModelParser() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public void parse(String fileName, InputStream inputStream) throws ParseException {
        byte[] bytes;
        try {
            // Reading at most one byte past the limit is enough to spot an oversize file without
            // loading the rest: 20,971,521 bytes read means too large.
            bytes = IOUtils.toByteArray(new BoundedInputStream(inputStream, MAX_FILE_SIZE + 1L));
        } catch (Exception e) {
            throw new ParseException(e);
        }
        if (bytes.length > MAX_FILE_SIZE) {
            throw new ParseFileSizeException("File " + fileName + " is larger than " + MAX_FILE_SIZE + " bytes");
        }
        // WorkbookFactory tells .xls from .xlsx by the content, not by fileName.
        try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(bytes))) {
            Sheet sheet = workbook.getSheetAt(0);
            sheetNameProcessor.accept(sheet.getSheetName());
            DataFormatter formatter = new DataFormatter();
            // A sheet without a first row gives an empty header list.
            List<String> header = readCells(sheet.getRow(0)).stream()
                    .map(formatter::formatCellValue)
                    .collect(Collectors.toList());
            if (!headerChecker.apply(header)) {
                // A rejected header ends parsing quietly, with no rows passed on and no exception.
                return;
            }
            // getLastRowNum is a 0-based index, so <= reaches the last row. Missing rows in
            // between reach the processor as empty lists.
            for (int i = 1; i <= sheet.getLastRowNum(); i++) {
                rowProcessor.accept(readCells(sheet.getRow(i)));
            }
        } catch (Exception e) {
            throw new ParseException(e);
        }
    }

    private static List<Cell> readCells(Row row) {
        List<Cell> cells = new ArrayList<>();
        if (row != null) {
            // getLastCellNum is one past the last cell index, or -1 for a row without cells. Gaps
            // become blank cells so each index matches its header column: a row with A and C
            // filled gives [A, blank, C].
            for (int i = 0; i < row.getLastCellNum(); i++) {
                cells.add(row.getCell(i, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK));
            }
        }
        return cells;
    }

    public static class Builder {

        private final ExcelObjectModelParser parser = new ExcelObjectModelParser();

        public Builder headerChecker(Function<List<String>, Boolean> headerChecker) {
            parser.headerChecker = headerChecker;
            return this;
        }

        public Builder rowProcessor(Consumer<List<Cell>> rowProcessor) {
            parser.rowProcessor = rowProcessor;
            return this;
        }

        public Builder sheetNameProcessor(Consumer<String> sheetNameProcessor) {
            parser.sheetNameProcessor = sheetNameProcessor;
            return this;
        }

        public ExcelObjectModelParser build() {
            return parser;
        }
    }
}
