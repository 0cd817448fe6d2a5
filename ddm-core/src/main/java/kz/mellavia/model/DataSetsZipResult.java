/*
 * Holds a zip archive as a Guava ByteSource together with the names of requested data sets that
 * were not found. The name list starts empty rather than null, but its setter accepts any list.
 */
package kz.mellavia.model;

import com.google.common.io.ByteSource;

import java.util.ArrayList;
import java.util.List;

public class DataSetsZipResult {

    private ByteSource result;

    private List<String> notFoundDataSetNames = new ArrayList<>();

    public ByteSource getResult() {
        return result;
    }

    public void setResult(ByteSource result) {
        this.result = result;
    }

    public List<String> getNotFoundDataSetNames() {
        return notFoundDataSetNames;
    }

    public void setNotFoundDataSetNames(List<String> notFoundDataSetNames) {
        this.notFoundDataSetNames = notFoundDataSetNames;
    }
}
