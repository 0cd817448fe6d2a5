/*
 * Stores each data set as one row of ddm_data_set: code, an integer version for optimistic
 * locking, and the whole data set as JSON text. Reads turn the JSON back into a DdmDataSet and
 * overwrite its version with the column's value, so the version inside the JSON does not matter.
 * save tries a version-checked update, inserts unknown codes and throws when the row has moved on.
 * The reference counts search the JSON with PostgreSQL jsonb operators.
 */
package kz.mellavia.dao.repository;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import kz.mellavia.dao.model.DdmDataSet;
import kz.mellavia.helper.TransformationHelper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/**
 * Keeps each data set as a row of PostgreSQL: its code, its version and the data set as JSON.
 */
@Repository
public class DdmDataSetRepository {

    private static final RowMapper<DdmDataSet> DATA_SET_MAPPER = (rs, rowNum) -> {
        DdmDataSet dataSet = fromJson(rs.getString("data"), DdmDataSet.class);
        dataSet.setVersion(rs.getLong("version"));
        return dataSet;
    };

    /**
     * The REFERENCE attributes of other data sets that link to the data set with the given code.
     */
    private static final String LINKING_ATTRIBUTES_FROM = " FROM ddm_data_set d"
            + " CROSS JOIN jsonb_array_elements(d.data::jsonb -> 'metadata' -> 'attributes') a";
    /**
     * The first ? is the data set's own code, so self-references are not counted; the second is
     * the code that link.id must match.
     */
    private static final String LINKING_ATTRIBUTES_WHERE = " WHERE d.code <> ? AND a ->> 'type' = 'REFERENCE'"
            + " AND a -> 'link' ->> 'rel' = 'DATASET' AND a -> 'link' ->> 'id' = ?";

    @Autowired
    private JdbcTemplate jdbcTemplate;

    public List<DdmDataSet> findAllWithoutItems() {
        // The jsonb minus operator drops the items key before the text reaches Java, so these data
        // sets come back with an empty items map.
        return jdbcTemplate.query("SELECT version, (data::jsonb - 'items')::text AS data FROM ddm_data_set ORDER BY code",
                DATA_SET_MAPPER);
    }

    public List<DdmDataSet> findAllWithItems() {
        return jdbcTemplate.query("SELECT version, data FROM ddm_data_set ORDER BY code", DATA_SET_MAPPER);
    }

    /**
     * Null when no data set has this code.
     */
    public DdmDataSet findOne(String code) {
        List<DdmDataSet> found = jdbcTemplate.query("SELECT version, data FROM ddm_data_set WHERE code = ?",
                DATA_SET_MAPPER, code);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Stores a new data set at version 0; an existing code throws DuplicateKeyException.
     */
    public DdmDataSet insert(DdmDataSet dataSet) {
        dataSet.setVersion(0L);
        jdbcTemplate.update("INSERT INTO ddm_data_set (code, version, data) VALUES (?, ?, ?)",
                dataSet.getCode(), dataSet.getVersion(), TransformationHelper.javaToJson(dataSet));
        return dataSet;
    }

    /**
     * Inserts a data set whose code is new; otherwise updates it only when the stored version is
     * the given one, and then raises the version by one.
     */
    public DdmDataSet save(DdmDataSet dataSet) {
        Long version = dataSet.getVersion();
        // Example: a data set read at version 3 updates only while the row is still at 3, and one
        // changed row moves both to 4. A null version skips the update.
        if (version != null && jdbcTemplate.update("UPDATE ddm_data_set SET version = version + 1, data = ?"
                + " WHERE code = ? AND version = ?", TransformationHelper.javaToJson(dataSet), dataSet.getCode(), version) == 1) {
            dataSet.setVersion(version + 1);
            return dataSet;
        }
        // No row changed: an unknown code means a new data set, inserted at version 0. A known
        // code means its row is not at the given version, or no version was given.
        if (jdbcTemplate.queryForObject("SELECT count(*) FROM ddm_data_set WHERE code = ?", Long.class, dataSet.getCode()) == 0) {
            return insert(dataSet);
        }
        throw new OptimisticLockingFailureException("Data set " + dataSet.getCode() + " is no longer at version " + version);
    }

    public void delete(String code) {
        jdbcTemplate.update("DELETE FROM ddm_data_set WHERE code = ?", code);
    }

    /**
     * How many other data sets have a REFERENCE attribute that links to this one.
     */
    public long countLinkedDataSetReferences(String code) {
        // DISTINCT counts a data set once even when several of its attributes link here.
        return jdbcTemplate.queryForObject("SELECT count(DISTINCT d.code)" + LINKING_ATTRIBUTES_FROM + LINKING_ATTRIBUTES_WHERE,
                Long.class, code, code);
    }

    /**
     * How many items of other data sets hold the item code, as the value or in the list, in a
     * REFERENCE attribute that links to this data set.
     */
    public long countLinkedDataItemReferences(String code, String itemCode) {
        // Example: with attribute regions linking here, item code "B" matches {"regions": "B"}
        // through ->>, and {"regions": ["A", "B"]} through the array containment @>. DISTINCT on
        // (data set, item key) counts an item once across attributes.
        return jdbcTemplate.queryForObject("SELECT count(DISTINCT (d.code, i.key))" + LINKING_ATTRIBUTES_FROM
                        + " CROSS JOIN jsonb_each(d.data::jsonb -> 'items') i" + LINKING_ATTRIBUTES_WHERE
                        + " AND (i.value ->> (a ->> 'name') = ? OR (jsonb_typeof(i.value -> (a ->> 'name')) = 'array'"
                        + " AND i.value -> (a ->> 'name') @> to_jsonb(?::text)))",
                Long.class, code, code, itemCode, itemCode);
    }

    static <T> T fromJson(String json, Class<T> type) {
        try {
            return TransformationHelper.jsonToJava(json, type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
