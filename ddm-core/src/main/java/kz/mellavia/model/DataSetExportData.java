/*
 * Holds only a data set name, read and written through its bean accessors.
 */
package kz.mellavia.model;

/**
 * A data set listed in a user's export profile.
 */
public class DataSetExportData {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
