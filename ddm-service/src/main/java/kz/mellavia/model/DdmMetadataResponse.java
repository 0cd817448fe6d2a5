/*
 * Response wrapper carrying DDM metadata, built through the success factory.
 */
package kz.mellavia.model;

import kz.mellavia.dao.model.metadata.DdmMetadata;

public class DdmMetadataResponse extends DdmResponse<DdmMetadata> {

    public static DdmMetadataResponse success(DdmMetadata result) {
        // The cast narrows the base class return type to this subclass.
        return (DdmMetadataResponse) new DdmMetadataResponse().successResponse(result);
    }

}
