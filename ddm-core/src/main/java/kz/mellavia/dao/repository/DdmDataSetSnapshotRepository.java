/*
 * Appends one row per snapshot to ddm_data_set_snapshot, keyed by data set code, and reads a
 * code's snapshots back newest first.
 */
package kz.mellavia.dao.repository;

import java.sql.Timestamp;
import java.util.List;

import kz.mellavia.dao.model.DdmDataSet;
import kz.mellavia.dao.model.DdmDataSetSnapshot;
import kz.mellavia.helper.TransformationHelper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Keeps the copies of data sets taken at each create and save.
 */
@Repository
public class DdmDataSetSnapshotRepository {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    public void insert(DdmDataSetSnapshot snapshot) {
        // A null time is passed as SQL NULL; otherwise the Date becomes a Timestamp with the same
        // milliseconds.
        Timestamp lastUpdated = snapshot.getLastUpdated() == null ? null : new Timestamp(snapshot.getLastUpdated().getTime());
        jdbcTemplate.update("INSERT INTO ddm_data_set_snapshot (code, last_updated, data) VALUES (?, ?, ?)",
                snapshot.getCode(), lastUpdated, TransformationHelper.javaToJson(snapshot.getDataSet()));
    }

    public List<DdmDataSetSnapshot> findByCodeOrderByLastUpdatedDesc(String code) {
        return jdbcTemplate.query("SELECT code, last_updated, data FROM ddm_data_set_snapshot WHERE code = ?"
                + " ORDER BY last_updated DESC, id DESC", (rs, rowNum) -> {
                    DdmDataSetSnapshot snapshot = new DdmDataSetSnapshot();
                    snapshot.setCode(rs.getString("code"));
                    snapshot.setLastUpdated(rs.getTimestamp("last_updated"));
                    // This table has no version column, so the data set keeps the version written
                    // in its JSON.
                    snapshot.setDataSet(DdmDataSetRepository.fromJson(rs.getString("data"), DdmDataSet.class));
                    return snapshot;
                }, code);
    }
}
