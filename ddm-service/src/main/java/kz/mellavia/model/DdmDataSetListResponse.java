/*
 * Wraps a list of DdmDataSet records as a DdmResponse payload, creatable only through success()
 * because the constructor is private.
 */
package kz.mellavia.model;

import java.util.List;

import kz.mellavia.dao.model.DdmDataSet;

public class DdmDataSetListResponse extends DdmResponse<List<DdmDataSet>> {

    /**
     * Private, so instances can only come from success().
     */
    private DdmDataSetListResponse() {
    }

    /**
     * Hands the list unchanged to successResponse on a fresh instance.
     */
    public static DdmDataSetListResponse success(List<DdmDataSet> result) {
        return (DdmDataSetListResponse) new DdmDataSetListResponse().successResponse(result);
    }

}
