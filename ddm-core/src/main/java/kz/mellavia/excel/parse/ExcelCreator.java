/*
 * Writes an .xlsx workbook from a list of sheet names and a row provider. write creates each sheet
 * in order and asks the provider for row 0, 1, 2 and so on until it returns null. Each value
 * becomes a text cell in column order. The finished workbook goes to the stream, which is left
 * open.
 */
package kz.mellavia.excel.parse;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Writes an .xlsx workbook: for each sheet name, the rows the provider gives (sheet name, row
 * index from 0) until it gives null.
 */
public class ExcelCreator {

    private List<String> sheetNames = new ArrayList<>();
    /**
     * The default gives null at once, so without a provider every sheet is empty.
     */
    private BiFunction<String, Integer, List<String>> rowValuesProvider = (sheetName, row) -> null;

    private ExcelCreator() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public void write(OutputStream outputStream) throws IOException {
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            for (String sheetName : sheetNames) {
                Sheet sheet = workbook.createSheet(sheetName);
                List<String> values;
                // Example: a provider giving a header at 0, two items at 1 and 2 and null at 3
                // writes rows 0 to 2.
                for (int i = 0; (values = rowValuesProvider.apply(sheetName, i)) != null; i++) {
                    Row row = sheet.createRow(i);
                    for (int j = 0; j < values.size(); j++) {
                        row.createCell(j).setCellValue(values.get(j));
                    }
                }
            }
            workbook.write(outputStream);
        }
    }

    public static class Builder {

        private final ExcelCreator creator = new ExcelCreator();

        public Builder sheetNames(List<String> sheetNames) {
            creator.sheetNames = sheetNames;
            return this;
        }

        public Builder rowValuesProvider(BiFunction<String, Integer, List<String>> rowValuesProvider) {
            creator.rowValuesProvider = rowValuesProvider;
            return this;
        }

        public ExcelCreator build() {
            return creator;
        }
    }
}
