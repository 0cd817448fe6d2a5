/*
 * Builds small xlsx files in memory and parses them against metadata with a number attribute n and
 * a number list nums. Then it checks the items produced, and the errors raised for malformed
 * sheets.
 */
package kz.mellavia.importer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;

import kz.mellavia.dao.model.DdmDataItem;
import kz.mellavia.dao.model.DdmDataSet;
import kz.mellavia.dao.model.metadata.DdmAttrMetadata;
import kz.mellavia.dao.model.metadata.DdmMetadata;
import kz.mellavia.dao.model.metadata.DdmMetadataType;
import kz.mellavia.exception.DdmKeyDuplicationException;
import kz.mellavia.exception.DdmValidationException;
import kz.mellavia.rest.exception.NedbPortalBusinessException;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DdmDataSetParserExcelTest {

    /**
     * JUnit makes a new test instance per test, so each test gets a fresh parser and fresh
     * metadata, which setUp fills once.
     */
    private final DdmDataSetParserExcel parser = new DdmDataSetParserExcel();
    private final DdmMetadata metadata = new DdmMetadata();

    @BeforeEach
    void setUp() {
        parser.init();
        for (String name : new String[] {"n", "nums"}) {
            DdmAttrMetadata attr = new DdmAttrMetadata();
            attr.setName(name);
            attr.setType(DdmMetadataType.NUMBER);
            attr.setList(name.equals("nums"));
            metadata.getAttributes().add(attr);
        }
    }

    @Test
    void parsesSheetIntoItemsKeyedByCode() throws IOException {
        // The sheet name DS becomes the data set code. fromDate and name are not in the metadata.
        DdmDataSet dataSet = parse(new String[][] {
                {"code", "nums", "n", "fromDate", "name"},
                {"A", "1, 2,3", "12.5", "2020-01-01T00:00:00", "Alpha"},
                {"B"}});

        assertEquals("DS", dataSet.getCode());
        // Items keep sheet order, and row B, which holds only its code, still becomes an item.
        assertEquals(Arrays.asList("A", "B"), Arrays.asList(dataSet.getItems().keySet().toArray()));
        DdmDataItem item = dataSet.getItems().get("A");
        // "1, 2,3" is stored as a text cell and split into three numbers, with the spaces ignored.
        assertEquals(Arrays.asList(1.0, 2.0, 3.0), item.get("nums"));
        assertEquals(Double.valueOf(12.5), item.get("n"));
        // The expected instant is six hours before the written time, so the assertion holds only
        // when the parser reads the text in a zone at UTC+6.
        assertEquals(Date.from(Instant.parse("2019-12-31T18:00:00Z")), item.getFromDate());
        // A column outside the metadata keeps its text value.
        assertEquals("Alpha", item.get("name"));
    }

    @Test
    void rejectsBadSheets() {
        assertError(DdmValidationException.class, "required the following columns: code",
                new String[][] {{"name"}, {"A"}});
        assertError(DdmValidationException.class, "'n' column should contain number values only",
                new String[][] {{"code", "n"}, {"A", "abc"}});
        assertError(DdmKeyDuplicationException.class, "Duplicate: A",
                new String[][] {{"code"}, {"A"}, {"A"}});
        // The null entry leaves sheet row index 2, the second data row, uncreated, and such a gap
        // is rejected.
        assertError(DdmValidationException.class, "Row 2 has empty values only",
                new String[][] {{"code"}, {"A"}, null, {"B"}});
    }

    private void assertError(Class<? extends NedbPortalBusinessException> type, String message, String[][] rows) {
        // The message only has to appear among the errors joined with "; ", not be the whole text.
        String errors = assertThrows(type, () -> parse(rows)).joinErrorMessages("; ");
        assertTrue(errors.contains(message), errors);
    }

    private DdmDataSet parse(String[][] rows) throws IOException {
        return parser.parse("t.xlsx", new ByteArrayInputStream(xlsx(rows)), metadata);
    }

    /**
     * Sheet "DS" with a numeric cell for each number text and no row where rows has null.
     */
    private static byte[] xlsx(String[][] rows) throws IOException {
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet("DS");
            for (int r = 0; r < rows.length; r++) {
                Row row = rows[r] == null ? null : sheet.createRow(r);
                for (int c = 0; row != null && c < rows[r].length; c++) {
                    // Text that NumberUtils can read as a number, like 12.5, becomes a numeric
                    // cell. "1, 2,3", dates and codes stay text.
                    if (NumberUtils.isCreatable(rows[r][c])) {
                        row.createCell(c).setCellValue(Double.parseDouble(rows[r][c]));
                    } else {
                        row.createCell(c).setCellValue(rows[r][c]);
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            workbook.write(out);
            return out.toByteArray();
        }
    }
}
