/*
 * Runs DdmDataSetRepository against the configured database to check versioned saves and duplicate
 * inserts. It also checks how references to a data set, and to one of its items, are counted. The
 * helpers build data sets in memory from an attribute and item triples.
 */
package kz.mellavia.dao.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import kz.mellavia.dao.model.DdmDataItem;
import kz.mellavia.dao.model.DdmDataSet;
import kz.mellavia.dao.model.metadata.DdmAttrMetadata;
import kz.mellavia.dao.model.metadata.DdmLink;
import kz.mellavia.dao.model.metadata.DdmMetadataType;
import kz.mellavia.dao.model.metadata.DdmReferenceType;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.test.autoconfigure.jdbc.AutoConfigureTestDatabase;
import org.springframework.boot.test.autoconfigure.jdbc.JdbcTest;
import org.springframework.context.annotation.Import;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.dao.OptimisticLockingFailureException;

@JdbcTest
@AutoConfigureTestDatabase(replace = AutoConfigureTestDatabase.Replace.NONE)
@Import(DdmDataSetRepository.class)
class DdmDataSetRepositoryTest {

    /**
     * The module has no application class, so the test declares its own configuration.
     */
    @SpringBootConfiguration
    static class Config {
    }

    @Autowired
    private DdmDataSetRepository repository;

    @Test
    void saveInsertsNewCodesAndChecksTheVersion() {
        DdmDataSet dataSet = dataSet("T_SAVE");
        // A new code ignores the given version: 7 goes in and 0 is stored.
        dataSet.setVersion(7L);
        assertEquals(0L, repository.save(dataSet).getVersion());
        assertEquals(0L, repository.findOne("T_SAVE").getVersion());

        // The stored version is 0, so version 1 is stale and the save is refused.
        dataSet.setVersion(1L);
        assertThrows(OptimisticLockingFailureException.class, () -> repository.save(dataSet));

        // With the matching version 0 the update goes through, and the version becomes 1.
        dataSet.setVersion(0L);
        dataSet.setDescription("changed");
        assertEquals(1L, repository.save(dataSet).getVersion());
        DdmDataSet stored = repository.findOne("T_SAVE");
        assertEquals(1L, stored.getVersion());
        assertEquals("changed", stored.getDescription());

        // Last, because the failed statement aborts the transaction.
        assertThrows(DuplicateKeyException.class, () -> repository.insert(dataSet("T_SAVE")));
    }

    @Test
    void countsOnlyReferencesFromOtherDataSetsLinkingToTheCode() {
        // T_TGT links to itself, T_R3's attribute is text and T_R4 links elsewhere, so only T_R1
        // and T_R2 count as data sets referring to T_TGT.
        repository.insert(dataSet("T_TGT", attr("ref", DdmMetadataType.REFERENCE, false, "T_TGT"),
                "s1", "ref", "X"));
        repository.insert(dataSet("T_R1", attr("ref", DdmMetadataType.REFERENCE, false, "T_TGT"),
                "i1", "ref", "X", "i2", "ref", "Y"));
        repository.insert(dataSet("T_R2", attr("refs", DdmMetadataType.REFERENCE, true, "T_TGT"),
                "j1", "refs", Arrays.asList("Y", "X"), "j2", "refs", Arrays.asList("Y", "XX")));
        repository.insert(dataSet("T_R3", attr("txt", DdmMetadataType.TEXT, false, "T_TGT"),
                "k1", "txt", "X"));
        repository.insert(dataSet("T_R4", attr("ref", DdmMetadataType.REFERENCE, false, "T_OTHER"),
                "l1", "ref", "X"));

        assertEquals(2L, repository.countLinkedDataSetReferences("T_TGT"));
        // For item X, i1 in T_R1 counts, and so does j1 in T_R2, whose list holds X. j2's XX is no
        // match and s1 belongs to T_TGT itself, which gives 2.
        assertEquals(2L, repository.countLinkedDataItemReferences("T_TGT", "X"));
    }

    /**
     * A data set with the attribute, if any, and items given as code, attribute name and value.
     */
    private static DdmDataSet dataSet(String code, Object... attrAndItems) {
        DdmDataSet dataSet = new DdmDataSet();
        dataSet.setCode(code);
        // Index 0 is the attribute, and items follow as triples from index 1. The array length
        // must therefore be 1 plus a multiple of 3, for example 7 for two items.
        if (attrAndItems.length > 0) {
            dataSet.getMetadata().getAttributes().add((DdmAttrMetadata) attrAndItems[0]);
        }
        for (int i = 1; i < attrAndItems.length; i += 3) {
            DdmDataItem item = new DdmDataItem();
            item.setCode((String) attrAndItems[i]);
            item.put((String) attrAndItems[i + 1], attrAndItems[i + 2]);
            // Items are keyed by their code, so a repeated code replaces the earlier item.
            dataSet.getItems().put(item.getCode(), item);
        }
        return dataSet;
    }

    private static DdmAttrMetadata attr(String name, DdmMetadataType type, boolean list, String linkId) {
        DdmLink link = new DdmLink();
        // Every attribute links to the data set whose code is linkId.
        link.setRel(DdmReferenceType.DATASET);
        link.setId(linkId);
        DdmAttrMetadata attr = new DdmAttrMetadata();
        attr.setName(name);
        attr.setType(type);
        attr.setList(list);
        attr.setLink(link);
        return attr;
    }
}
