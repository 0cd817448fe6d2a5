/*
 * Keeps per-user export profiles as one item per SOE id in a dedicated data set, which is created
 * on the first save. Each profile is an item attribute holding a list of data set codes, and
 * reading turns that item back into profiles. Saving replaces a user's whole item and goes through
 * saveDataSet. Separately, every data set with its items can be rendered as tab-separated text.
 */
package kz.mellavia.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.univocity.parsers.tsv.TsvWriter;
import com.univocity.parsers.tsv.TsvWriterSettings;

import java.io.StringWriter;
import java.util.List;
import java.util.stream.Collectors;

import kz.mellavia.dao.model.DdmDataItem;
import kz.mellavia.dao.model.DdmDataSet;
import kz.mellavia.exception.DdmNotFoundException;
import kz.mellavia.helper.TransformationHelper;
import kz.mellavia.model.DataSetExportData;
import kz.mellavia.model.UserExportData;
import kz.mellavia.model.UserExportProfile;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DdmExportService {

    /**
     * Code of the data set that holds one item per SOE id.
     */
    private static final String USER_EXPORT_DATA_DS_CODE = "DDM_USER_EXPORT_DATA";

    @Autowired
    private DdmDataSetService ddmDataSetService;

    @Autowired
    private DdmDataItemService ddmDataItemService;

    private final ObjectMapper objectMapper = TransformationHelper.getObjectMapper();

    public UserExportData getUserExportData(String soeId) {
        // An id with no stored item gets an empty item, so the result has no profiles instead of
        // an error.
        DdmDataItem dataItem = getDdmDataItem(soeId);

        // Every item key holding a list is a profile name whose value is the list of data set codes;
        // "code" and what a save stamps ("entryDate", "versions") are not profiles.
        List<UserExportProfile> exportItems = dataItem.keySet()
                .stream()
                .filter(name -> dataItem.get(name) instanceof List)
                .map(name -> createUserExportItem(dataItem, name))
                .collect(Collectors.toList());

        UserExportData data = new UserExportData();
        data.setSoeid(soeId);
        data.setProfiles(exportItems);
        return data;
    }

    /**
     * All data sets will be represented as TSV string with following structure:
     * id  33734_FPARAM_EXPO1_FX
     * items   {"1106035203":[[2], [], [1993], [7], [1106004130], [1106007603], [1], [2014], [999]],"1207005323":[[8],
     * [], [1993], [5], [1207000220], [1207003345], [], [2015], [1]],"1207005324":[[8],
     * [], [2030], [], [1207000221], [1207003345], [3], [2014], [999]]}
     * metadata    {"attributes":[{"type":"REFERENCE","code":"CUR_CODE","name":"Currency","list":true,
     * "mandatory":false,"link":{"id":3510}},{"type":"NUMBER","code":"ANALIT_CODE","name":"Аналитика",
     * "list":true,"mandatory":false},{"type":"NUMBER","code":"P1","name":"Баз. показатель 1","list":true,
     * "mandatory":false},{"type":"NUMBER","code":"P2","name":"Баз. показатель 2","list":true,
     * "mandatory":false},{"type":"NUMBER","code":"P3","name":"Баз. показатель 3","list":false,
     * "mandatory":false},{"type":"NUMBER","code":"P4","name":"Баз. показатель 4","list":false,
     * "mandatory":false},{"type":"NUMBER","code":"P5","name":"Баз. показатель 5","list":false,
     * "mandatory":false},{"type":"NUMBER","code":"DATAOPRH","name":"Дата операции","list":false,
     * "mandatory":false},{"type":"NUMBER","code":"DATANACH","name":"Дата начала","list":false,
     * "mandatory":false}]}
     * @return Data sets as TSV string with description in header
     */
    public String exportDatasetsAsCsv() {
        // All sets are loaded with their items at once, so the text covers the whole store.
        List<DdmDataSet> allDataSets = ddmDataSetService.getAllDataSetsWithItems();

        StringWriter output = new StringWriter();
        // Default univocity TSV settings; each row holds the code, then the items and the metadata
        // as JSON text.
        TsvWriterSettings tsvSettings = new TsvWriterSettings();
        TsvWriter tsvWriter = new TsvWriter(output, tsvSettings);
        tsvWriter.writeHeaders("id", "items", "metadata");

        for (DdmDataSet dataSet : allDataSets) {
            // Escaped quotes become single quotes and literal tabs are dropped: a value serialized
            // as He said \"hi\" is written as He said 'hi'.
            tsvWriter.writeRow(
                    new String[] { dataSet.getCode(),
                            TransformationHelper.javaToJson(dataSet.getItems()).replace("\\\"", "\'").replace("\t", ""),
                            TransformationHelper.javaToJson(dataSet.getMetadata()).replace("\\\"", "\'")
                                    .replace("\t", "") });
        }

        output.flush();

        return output.toString();
    }

    private UserExportProfile createUserExportItem(DdmDataItem item, String name) {
        UserExportProfile expItem = new UserExportProfile();
        expItem.setName(name);

        // getList returns the codes stored under the profile name; each code becomes an export
        // entry with only its name set.
        List<String> expDataSetCodes = item.getList(name);
        expItem.setDataSets(expDataSetCodes.stream().map(this::createExportDataSetData).collect(Collectors.toList()));
        return expItem;

    }

    private DataSetExportData createExportDataSetData(String dsCode) {
        DataSetExportData dsExpData = new DataSetExportData();
        dsExpData.setName(dsCode);
        return dsExpData;
    }

    public void saveExportData(UserExportData userExportData) {
        // Loads the export set, or creates it when it is missing.
        DdmDataSet dataSet = getUserExportDataSet();

        String soeid = userExportData.getSoeid();
        // computeIfAbsent adds an item for a new SOE id. clear then wipes all previous profiles,
        // so profiles left out of the request are removed; the code is cleared with them and set
        // again.
        DdmDataItem item = dataSet.getItems().computeIfAbsent(soeid, k -> new DdmDataItem());
        item.clear();
        item.setCode(soeid);

        userExportData.getProfiles().forEach(profile -> {
            List<String> dataSetNames = profile.getDataSets().stream().map(DataSetExportData::getName)
                    .collect(Collectors.toList());
            item.put(profile.getName(), dataSetNames);
            // The metadata attribute named after the profile is marked as a list, so getAttribute
            // must return one for every profile name.
            dataSet.getMetadata().getAttribute(profile.getName()).setList(true);
        });

        // Goes through the full save path: validation, reference checks, item versioning and a
        // snapshot.
        ddmDataSetService.saveDataSet(dataSet);
    }

    private DdmDataSet createUserExportDataSet() {
        DdmDataSet dataSet = new DdmDataSet();
        dataSet.setCode(USER_EXPORT_DATA_DS_CODE);
        dataSet.setDescription("Contains user export data grouped by SOEID and profile");
        // Holds only a code and a description; a concurrent creation of the same code surfaces as
        // DdmKeyDuplicationException.
        return ddmDataSetService.createDataSet(dataSet);
    }

    private DdmDataSet getUserExportDataSet() {
        try {
            return ddmDataSetService.getDataSet(USER_EXPORT_DATA_DS_CODE);
        } catch (DdmNotFoundException e) {
            return createUserExportDataSet();
        }
    }

    private DdmDataItem getDdmDataItem(String soeId) {
        try {
            // Reference depth 0; a DdmNotFoundException from the lookup yields an empty item.
            return ddmDataItemService.getDataItem(USER_EXPORT_DATA_DS_CODE, soeId, 0);
        } catch (DdmNotFoundException e) {
            return new DdmDataItem();
        }
    }

}
