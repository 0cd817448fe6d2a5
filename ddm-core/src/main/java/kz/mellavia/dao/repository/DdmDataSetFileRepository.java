/*
 * Stores one file per data set code in the ddm_data_set_file table, with its bytes held in the
 * row. Saving reads the whole stream into memory and upserts by code. Finding returns a file whose
 * content is a new in-memory stream over the stored bytes.
 */
package kz.mellavia.dao.repository;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import kz.mellavia.dao.model.DdmDataSetFile;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Keeps the file uploaded for each data set: its name, content type and bytes.
 */
@Repository
public class DdmDataSetFileRepository {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Replaces any earlier file of the data set.
     */
    public void saveDataSetFile(DdmDataSetFile file, String code) {
        byte[] content;
        try {
            // An IOException from the stream becomes UncheckedIOException, so callers handle no
            // checked exception.
            content = IOUtils.toByteArray(file.getContent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // ON CONFLICT (code) is PostgreSQL's upsert and needs a unique constraint on code.
        // EXCLUDED holds the values of the row that could not be inserted.
        jdbcTemplate.update("INSERT INTO ddm_data_set_file (code, filename, content_type, content) VALUES (?, ?, ?, ?)"
                        + " ON CONFLICT (code) DO UPDATE SET filename = EXCLUDED.filename,"
                        + " content_type = EXCLUDED.content_type, content = EXCLUDED.content",
                code, file.getFilename(), file.getContentType(), content);
    }

    /**
     * Null when the data set has no stored file.
     */
    public DdmDataSetFile findDataSetFile(String code) {
        List<DdmDataSetFile> found = jdbcTemplate.query(
                "SELECT filename, content_type, content FROM ddm_data_set_file WHERE code = ?", (rs, rowNum) -> {
                    DdmDataSetFile file = new DdmDataSetFile();
                    file.setFilename(rs.getString("filename"));
                    file.setContentType(rs.getString("content_type"));
                    file.setContent(new ByteArrayInputStream(rs.getBytes("content")));
                    return file;
                }, code);
        return found.isEmpty() ? null : found.get(0);
    }

    public void deleteDataSetFile(String code) {
        jdbcTemplate.update("DELETE FROM ddm_data_set_file WHERE code = ?", code);
    }

    public boolean existsDataSetFile(String code) {
        // count(*) returns a number even when no row matches, so unboxing the Long here does not
        // fail.
        return jdbcTemplate.queryForObject("SELECT count(*) FROM ddm_data_set_file WHERE code = ?",
                Long.class, code) > 0;
    }
}
