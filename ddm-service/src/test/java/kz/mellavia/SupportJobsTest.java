/*
 * Checks service-level jobs against the running application. Export profiles must round-trip
 * through DdmExportService, and reference lookups must list set ids and item codes in order. The
 * health check must follow a marker file, a read must fill a cache that writes clear, and the
 * signed-in principal must become lastUpdatedBy.
 */
package kz.mellavia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

import kz.mellavia.dao.model.DdmDataSet;
import kz.mellavia.model.DataSetExportData;
import kz.mellavia.model.UserExportData;
import kz.mellavia.model.UserExportProfile;
import kz.mellavia.service.DdmDataSetService;
import kz.mellavia.service.DdmExportService;
import kz.mellavia.service.DdmReferenceService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.http.HttpMethod;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

class SupportJobsTest extends DdmApiTest {

    @Autowired
    private DdmExportService exportService;
    @Autowired
    private DdmReferenceService referenceService;
    @Autowired
    private DdmDataSetService dataSetService;
    @Autowired
    private CacheManager cacheManager;

    @Test
    void userExportProfilesAreSavedAndReadBack() {
        // A fresh soeid keeps this user's saved profiles apart from those of any other run.
        String soeid = newCode("U");
        UserExportData data = new UserExportData();
        data.setSoeid(soeid);
        UserExportProfile profile = new UserExportProfile();
        profile.setName("daily");
        for (String code : new String[] {"CUR", "CTRY"}) {
            DataSetExportData dataSet = new DataSetExportData();
            dataSet.setName(code);
            profile.getDataSets().add(dataSet);
        }
        data.setProfiles(Collections.singletonList(profile));
        // The profile holds two data sets, so the read-back must list only the name "daily", find
        // CTRY in it and count two sets.
        exportService.saveExportData(data);

        UserExportData read = exportService.getUserExportData(soeid);
        assertEquals(Collections.singletonList("daily"), read.getProfileNames());
        assertTrue(read.getProfile("daily").contains("CTRY"));
        assertEquals(2, read.getProfile("daily").getDataSets().size());
        // An unknown user yields empty profiles rather than null.
        assertTrue(exportService.getUserExportData(newCode("NOBODY")).getProfiles().isEmpty());
    }

    @Test
    void referenceListsGiveCodesInOrder() {
        String code = newCode("REF");
        // Items are posted as B then A, so the expected [A, B] shows the codes come back in code
        // order, not insertion order.
        post("/domainsets", textDataSet(code, "B", "Beta", "A", "Alpha"));
        assertTrue(referenceService.getAllDataSetIds().contains(code));
        assertEquals(Arrays.asList("A", "B"), referenceService.getDataSetItemCodes(code));
        assertTrue(referenceService.getDataSetItemCodes(newCode("NONE")).isEmpty());
    }

    @Test
    void healthCheckFollowsTheFile() throws Exception {
        // The path is the healthcheck.dir property set on DdmApiTest plus healthcheck/ddm. An
        // empty file is enough for 200, and deleting it turns the answer into 503.
        Path file = Paths.get("target/healthcheck-test/healthcheck/ddm");
        Files.createDirectories(file.getParent());
        Files.write(file, new byte[0]);
        assertEquals(200, call(HttpMethod.GET, "/healthcheck", null).getStatusCodeValue());
        Files.delete(file);
        assertEquals(503, call(HttpMethod.GET, "/healthcheck", null).getStatusCodeValue());
    }

    @Test
    void readsAreCachedAndWritesEvict() {
        String code = newCode("CACHE");
        post("/domainsets", textDataSet(code, "A", "Alpha"));
        // The cache is keyed by data set code, and the GET below is what puts the entry there.
        Cache cache = cacheManager.getCache("DDM_DATASET_CACHE");
        get("/domainsets/" + code);
        assertNotNull(cache.get(code));

        // The PUT must evict the entry, and the next read must show the new description rather
        // than a cached copy.
        put("/domainsets/" + code, "{\"code\":\"" + code + "\",\"description\":\"changed\"}");
        assertNull(cache.get(code));
        assertEquals("changed", get("/domainsets/" + code).at("/result/description").asText());
    }

    @Test
    void signedInUserIsRecordedAsLastUpdatedBy() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setUserPrincipal(() -> "alice");
        // Binding a mock request with a principal to this thread makes that principal's name the
        // one recorded on the created set.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        try {
            assertEquals("alice", dataSetService.createDataSet(newDataSet()).getLastUpdatedBy());
        } finally {
            // Reset in finally so no request leaks to later code on this thread. The create after
            // it therefore runs without a request and records no user.
            RequestContextHolder.resetRequestAttributes();
        }
        assertNull(dataSetService.createDataSet(newDataSet()).getLastUpdatedBy());
    }

    /**
     * A bare set with a unique code, which is enough for createDataSet.
     */
    private static DdmDataSet newDataSet() {
        DdmDataSet dataSet = new DdmDataSet();
        dataSet.setCode(newCode("USER"));
        return dataSet;
    }
}
