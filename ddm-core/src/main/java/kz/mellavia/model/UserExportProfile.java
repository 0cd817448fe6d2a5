/*
 * A named export profile listing the data sets it covers.
 */
package kz.mellavia.model;

import java.util.ArrayList;
import java.util.List;

public class UserExportProfile {

    private String name;
    
    private List<DataSetExportData> dataSets = new ArrayList<>();
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public List<DataSetExportData> getDataSets() {
        return dataSets;
    }
    
    public void setDataSets(List<DataSetExportData> dataSets) {
        this.dataSets = dataSets;
    }
    
    /**
     * Matches on exact name equality; a data set entry with a null name throws
     * NullPointerException.
     */
    public boolean contains(String name) {
        return dataSets.stream().anyMatch(ds -> ds.getName().equals(name));
    }
}
