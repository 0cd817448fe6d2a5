/*
 * Pairs a data set code and a time with the full data set as it was then. The snapshot repository
 * writes this as one row and reads it back in the same shape.
 */
package kz.mellavia.dao.model;

import java.util.Date;

/**
 * A copy of a data set as it was at lastUpdated.
 */
public class DdmDataSetSnapshot {

    private String code;
    private Date lastUpdated;
    private DdmDataSet dataSet;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public DdmDataSet getDataSet() {
        return dataSet;
    }

    public void setDataSet(DdmDataSet dataSet) {
        this.dataSet = dataSet;
    }
}
