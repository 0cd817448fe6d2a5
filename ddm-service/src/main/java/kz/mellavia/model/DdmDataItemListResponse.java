/*
 * Response wrapper holding a list of DDM data items, which can only be built through its static
 * success factory.
 */
package kz.mellavia.model;

import java.util.List;

import kz.mellavia.dao.model.DdmDataItem;

public class DdmDataItemListResponse extends DdmResponse<List<DdmDataItem>> {

    /**
     * Private, so callers must go through success to get an instance.
     */
    private DdmDataItemListResponse() {
    }

    public static DdmDataItemListResponse success(List<DdmDataItem> result) {
        // The cast narrows the inherited return type back to this subclass.
        return (DdmDataItemListResponse) new DdmDataItemListResponse().successResponse(result);
    }

}
