/*
 * Carries a file as an input stream together with its name and content type.
 */
package kz.mellavia.dao.model;

import java.io.InputStream;

import org.apache.commons.io.FilenameUtils;

/**
 * A file uploaded for a data set, or made from it.
 */
public class DdmDataSetFile {

    /**
     * A stream can be read once; the file repository reads it to the end when saving.
     */
    private InputStream content;
    private String filename;
    private String contentType;

    public InputStream getContent() {
        return content;
    }

    public void setContent(InputStream content) {
        this.content = content;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * The file name without folder and extension, or null when there is no name.
     */
    public String getFileNameWithoutExt() {
        // getBaseName drops any folder part, with either kind of slash, and the last extension:
        // "in/rates.v2.xlsx" gives "rates.v2".
        return filename == null ? null : FilenameUtils.getBaseName(filename);
    }
}
