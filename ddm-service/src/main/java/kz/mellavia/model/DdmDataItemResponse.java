/*
 * Response wrapper carrying a single DDM data item, built through the success factory.
 */
package kz.mellavia.model;

import kz.mellavia.dao.model.DdmDataItem;

public class DdmDataItemResponse extends DdmResponse<DdmDataItem> {

    public static DdmDataItemResponse success(DdmDataItem result) {
        // The cast narrows the base class return type to this subclass.
        return (DdmDataItemResponse) new DdmDataItemResponse().successResponse(result);
    }

}
