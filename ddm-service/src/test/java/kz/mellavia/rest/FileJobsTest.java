/*
 * Drives the file features through both the older and the v1 endpoints. It covers spreadsheet
 * import typed by a set's stored metadata, and zip archives of JSON sets imported in reference
 * order with cycle detection. It also covers export, which returns the uploaded workbook until the
 * set changes and a generated one afterwards, a tab-separated dump of all sets, and the import and
 * file services called directly. Workbooks and zips are built in memory by the helpers at the end.
 */
package kz.mellavia.rest;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.io.ByteSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kz.mellavia.DdmApiTest;
import kz.mellavia.dao.model.DdmDataItem;
import kz.mellavia.dao.model.DdmDataSet;
import kz.mellavia.dao.model.DdmDataSetFile;
import kz.mellavia.model.DataSetsZipResult;
import kz.mellavia.model.DdmDataSetImportResult;
import kz.mellavia.model.DdmDataSetParseResult;
import kz.mellavia.service.DdmDataSetFileService;
import kz.mellavia.service.DdmDataSetImportService;
import kz.mellavia.service.DdmDataSetService;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;

class FileJobsTest extends DdmApiTest {

    /**
     * The media type of an .xlsx workbook, used for uploaded parts and for service-level files.
     */
    private static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    @Autowired
    private DdmDataSetImportService importService;
    @Autowired
    private DdmDataSetFileService fileService;
    @Autowired
    private DdmDataSetService dataSetService;

    @Test
    void importsExcelTypedByStoredMetadata() throws IOException {
        // The same checks run on both import paths, each on a fresh set that has the NUMBER and
        // list attributes.
        for (String path : new String[] {"/domainsets/import", "/v1/domainsets/file"}) {
            String code = newCode("XL");
            post("/domainsets", typedSet(code));
            // Every cell is written as text, and the stored metadata makes n the number 12.5 and
            // splits "a, b" into a list. Row B, with its empty tags cell, still counts toward a
            // size of 2.
            JsonNode result = upload(path, code + ".xlsx", xlsx("code|name|n|tags", "A|Alpha|12.5|a, b", "B|Beta|3|"));
            assertEquals(String.format("{\"success\":true,\"name\":\"%s\",\"size\":2}", code),
                    result.toString().replace(",\"message\":null", ""));
            JsonNode item = get("/v1/domainsets/" + code + "/items/A").get("result");
            assertEquals("Alpha", item.get("name").asText());
            assertEquals("12.5", item.get("n").toString());
            assertEquals("[\"a\",\"b\"]", item.get("tags").toString());
        }
        // A sheet without a code column and bytes that are not a workbook both give results with
        // success false and a message.
        JsonNode noCode = upload("/domainsets/import", newCode("XL") + ".xlsx", xlsx("name", "A"));
        assertFalse(noCode.get("success").asBoolean());
        assertTrue(noCode.get("message").asText().contains("required the following columns: code"), noCode.toString());
        JsonNode notExcel = upload("/v1/domainsets/file", newCode("XL") + ".xlsx", "not a workbook".getBytes(UTF_8));
        assertFalse(notExcel.get("success").asBoolean());
        assertEquals("Wrong file format", notExcel.get("message").asText());
    }

    @Test
    void importsArchiveReferencedSetsFirstAndReportsCycles() throws IOException {
        String parent = newCode("PA");
        String child = newCode("CH");
        // The child set refers to the parent yet comes first in the archive, and both endpoints
        // must still import the parent first.
        byte[] zip = zip(child + "/" + child + ".json", refSet(child, parent, "{\"X\":{\"code\":\"X\",\"ref\":\"A\"}}"),
                parent + "/" + parent + ".json", textDataSet(parent, "A", "Alpha"));
        HttpHeaders octet = new HttpHeaders();
        octet.setContentType(MediaType.APPLICATION_OCTET_STREAM);
        // The older endpoint takes the raw zip bytes as an octet stream, while the v1 endpoint
        // takes a multipart file.
        JsonNode v0 = rest.postForObject("/domainsets/import/archive", new HttpEntity<>(zip, octet), JsonNode.class);
        JsonNode v1 = rest.postForObject("/v1/domainsets/file/archive", form("a.zip", zip, "application/zip"),
                JsonNode.class);
        for (JsonNode results : new JsonNode[] {v0, v1}) {
            assertEquals(2, results.size(), results.toString());
            assertEquals(parent, results.get(0).get("name").asText());
            assertEquals(child, results.get(1).get("name").asText());
            results.forEach(r -> assertTrue(r.get("success").asBoolean(), results.toString()));
        }
        // After the ordered import, the child's item keeps its reference value A.
        assertEquals("A", get("/v1/domainsets/" + child + "/items/X").at("/result/ref").asText());

        String a = newCode("CY");
        String b = newCode("CY");
        // Two sets that refer to each other cannot be ordered, so the result reports the cycle.
        JsonNode cycle = rest.postForObject("/v1/domainsets/file/archive", form("c.zip",
                zip(a + "/" + a + ".json", refSet(a, b, "{}"), b + "/" + b + ".json", refSet(b, a, "{}")),
                "application/zip"), JsonNode.class);
        assertTrue(cycle.toString().contains("Detected cycle reference"), String.valueOf(cycle));

        // An empty archive body on the older endpoint is refused with 400.
        assertEquals(HttpStatus.BAD_REQUEST, rest.exchange("/domainsets/import/archive", HttpMethod.POST,
                new HttpEntity<>(new byte[0], octet), JsonNode.class).getStatusCode());
    }

    @Test
    void exportsStoredFileUntilChangedThenGeneratedWorkbook() throws IOException {
        String code = newCode("EX");
        post("/domainsets", typedSet(code));
        // The uploaded workbook is kept as the set's file, and both export paths return it byte
        // for byte.
        byte[] uploaded = xlsx("code|n", "Q|1");
        upload("/domainsets/import", code + ".xlsx", uploaded);
        String[] paths = {"/domainsets/" + code + "/export", "/v1/domainsets/" + code + "/file"};
        for (String path : paths) {
            assertArrayEquals(uploaded, rest.getForObject(path, byte[].class));
        }

        // Changing the set through PUT means the exports are generated from the items instead of
        // returning the upload.
        put("/domainsets/" + code, "{\"code\":\"" + code
                + "\",\"items\":{\"A\":{\"code\":\"A\",\"name\":\"Alpha\",\"n\":7.5,\"tags\":[\"x\",\"y\"]}}}");
        JsonNode before = get("/v1/domainsets/" + code + "/items/A").get("result");
        byte[] generated = null;
        for (String path : paths) {
            generated = rest.getForObject(path, byte[].class);
            try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(generated))) {
                Sheet sheet = wb.getSheetAt(0);
                // getLastRowNum is zero-based, so 1 means a header row plus one item row. List
                // values are joined with ", ".
                assertEquals(1, sheet.getLastRowNum());
                List<String> header = cells(sheet.getRow(0));
                assertTrue(header.containsAll(Arrays.asList("code", "name", "n", "tags")), header.toString());
                List<String> row = cells(sheet.getRow(1));
                assertEquals("x, y", row.get(header.indexOf("tags")));
            }
        }
        // Importing the generated workbook again must leave code, name, n and tags unchanged, so
        // export and import round-trip.
        JsonNode reimport = upload("/v1/domainsets/file", code + ".xlsx", generated);
        assertTrue(reimport.get("success").asBoolean(), reimport.toString());
        JsonNode after = get("/v1/domainsets/" + code + "/items/A").get("result");
        for (String name : new String[] {"code", "name", "n", "tags"}) {
            assertEquals(before.get(name), after.get(name), name);
        }

        String unknown = newCode("NONE");
        // Both export paths answer 404 for an unknown set.
        for (String path : new String[] {"/domainsets/" + unknown + "/export", "/v1/domainsets/" + unknown + "/file"}) {
            assertEquals(HttpStatus.NOT_FOUND, rest.getForEntity(path, byte[].class).getStatusCode());
        }
    }

    @Test
    void exportsAllDataSetsAsTsv() {
        String code = newCode("CSV");
        post("/domainsets", textDataSet(code, "A", "Alpha"));
        // Lines are split on an optional carriage return, so either line ending works. The header
        // names three tab-separated columns, and the new set's row must have exactly three fields.
        String[] lines = rest.getForObject("/v1/domainsets/csvExport", String.class).split("\r?\n");
        assertEquals("id\titems\tmetadata", lines[0]);
        String[] row = Arrays.stream(lines).filter(l -> l.startsWith(code + "\t")).findFirst()
                .orElseThrow(AssertionError::new).split("\t");
        assertEquals(3, row.length);
        assertTrue(row[1].contains("Alpha"), row[1]);
        assertTrue(row[2].contains("TEXT"), row[2]);
    }

    @Test
    void serviceCallsParseListZipAndTrackStoredFile() throws IOException {
        String code = newCode("SV");
        post("/domainsets", typedSet(code));
        upload("/v1/domainsets/file", code + ".xlsx", xlsx("code|n", "Q|1"));
        // The upload through the v1 path leaves a stored file that the file service reports.
        assertTrue(fileService.existsStoredDataSetFile(code));

        // Parsing types the values by the stored metadata, so "2" becomes 2.0 and "p, q" a list.
        // It saves nothing, as the later 404 for item A shows.
        DdmDataSetParseResult parsed = importService.parseDataSet(file(xlsx("code|n|tags", "A|2|p, q")), code);
        assertTrue(parsed.isSuccess(), parsed.getMessage());
        DdmDataItem item = parsed.getDataSet().getItems().get("A");
        assertEquals(2.0, item.get("n"));
        assertEquals(Arrays.asList("p", "q"), item.get("tags"));
        assertEquals(HttpStatus.NOT_FOUND, call(HttpMethod.GET, "/v1/domainsets/" + code + "/items/A", null)
                .getStatusCode(), "parsing saves nothing");
        // Parsing reports a missing code column in its result instead of throwing.
        DdmDataSetParseResult failed = importService.parseDataSet(file(xlsx("n", "1")), code);
        assertFalse(failed.isSuccess());
        assertTrue(failed.getMessage().contains("required the following columns: code"), failed.getMessage());

        // Entry names give set names without folder or extension, in entry order: d/X.json and
        // Y.xlsx give X and Y.
        assertEquals(Arrays.asList("X", "Y"), importService.getDataSetsFilesList(
                ByteSource.wrap(zip("d/X.json", "{}", "Y.xlsx", "y"))));

        DdmDataSet missing = new DdmDataSet();
        missing.setCode(newCode("MISS"));
        // A set that was never stored is reported by name, and the zip still covers the stored
        // set. That zip imports back as one result holding its single item Q.
        DataSetsZipResult zip = fileService.getDataSetsZip(Arrays.asList(dataSetService.getDataSet(code), missing));
        assertEquals(Arrays.asList(missing.getCode()), zip.getNotFoundDataSetNames());
        List<DdmDataSetImportResult> results = importService.importDataSetsZip(zip.getResult());
        assertEquals(1, results.size());
        DdmDataSetImportResult result = results.get(0);
        assertTrue(result.isSuccess(), result.getMessage());
        assertEquals(code + ":1", result.getName() + ":" + result.getSize());

        // A PUT that replaces the items ends the stored file, as existsStoredDataSetFile then
        // reports.
        put("/domainsets/" + code, "{\"code\":\"" + code + "\",\"items\":{\"Z\":{\"code\":\"Z\",\"n\":5}}}");
        assertFalse(fileService.existsStoredDataSetFile(code));
    }

    /**
     * A set with a TEXT name, a NUMBER n and a TEXT list tags, and no items, so imports decide the
     * contents.
     */
    private static String typedSet(String code) {
        return String.format("{\"code\":\"%s\",\"metadata\":{\"attributes\":[{\"name\":\"name\",\"type\":\"TEXT\"},"
                + "{\"name\":\"n\",\"type\":\"NUMBER\"},{\"name\":\"tags\",\"type\":\"TEXT\",\"list\":true}]},"
                + "\"items\":{}}", code);
    }

    /**
     * A set whose single attribute ref points at target; items is raw JSON inserted as given.
     */
    private static String refSet(String code, String target, String items) {
        return String.format("{\"code\":\"%s\",\"metadata\":{\"attributes\":[{\"name\":\"ref\",\"type\":\"REFERENCE\","
                + "\"link\":{\"id\":\"%s\",\"rel\":\"DATASET\"}}]},\"items\":%s}", code, target, items);
    }

    private JsonNode upload(String path, String filename, byte[] bytes) {
        return rest.postForObject(path, form(filename, bytes, XLSX), JsonNode.class);
    }

    /**
     * ByteArrayResource has no filename of its own, and Spring writes a multipart part as a file
     * only when the resource has one, so the override supplies it.
     */
    private static LinkedMultiValueMap<String, Object> form(String filename, byte[] bytes, String type) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.parseMediaType(type));
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("file", new HttpEntity<>(new ByteArrayResource(bytes) {
            @Override
            public String getFilename() {
                return filename;
            }
        }, headers));
        return form;
    }

    /**
     * A service-level file with a fixed name; only its content matters to the parse calls.
     */
    private static DdmDataSetFile file(byte[] bytes) {
        DdmDataSetFile file = new DdmDataSetFile();
        file.setFilename("any.xlsx");
        file.setContentType(XLSX);
        file.setContent(new ByteArrayInputStream(bytes));
        return file;
    }

    private static List<String> cells(Row row) {
        DataFormatter formatter = new DataFormatter();
        // getLastCellNum is one past the last index, so the range covers every cell, and
        // DataFormatter turns each cell into its displayed text.
        return IntStream.range(0, row.getLastCellNum())
                .mapToObj(i -> formatter.formatCellValue(row.getCell(i))).collect(Collectors.toList());
    }

    private static byte[] xlsx(String... rows) throws IOException {
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = wb.createSheet("S");
            for (int i = 0; i < rows.length; i++) {
                Row row = sheet.createRow(i);
                // The -1 limit keeps trailing empty fields, so "B|Beta|3|" gives four cells with
                // the last one empty.
                String[] values = rows[i].split("\\|", -1);
                for (int j = 0; j < values.length; j++) {
                    row.createCell(j).setCellValue(values[j]);
                }
            }
            wb.write(out);
            return out.toByteArray();
        }
    }

    private static byte[] zip(String... namesAndContents) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            // Arguments alternate between entry name and content, and each content is written as
            // UTF-8. Closing the stream before toByteArray completes the archive.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes(UTF_8));
            }
        }
        return out.toByteArray();
    }
}
