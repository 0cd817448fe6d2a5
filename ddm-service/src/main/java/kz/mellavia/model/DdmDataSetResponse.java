/*
 * Response wrapper for a DDM data set that also reports the set's last update time through
 * ContainsLastModified.
 */
package kz.mellavia.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;

import kz.mellavia.dao.model.DdmDataSet;
import kz.mellavia.rest.ContainsLastModified;

public class DdmDataSetResponse extends DdmResponse<DdmDataSet> implements ContainsLastModified {

    public static DdmDataSetResponse success(DdmDataSet result) {
        return (DdmDataSetResponse) new DdmDataSetResponse().successResponse(result);
    }

    /**
     * Kept out of the JSON body so the timestamp is not sent as an extra field.
     */
    @JsonIgnore
    public Date getLastModified() {
        // With no result, this returns null instead of throwing.
        if (getResult() == null) {
            return null;
        }
        return getResult().getLastUpdated();
    }

}
