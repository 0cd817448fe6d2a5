/*
 * Declares how data set snapshots are recorded and read back by code.
 */
package kz.mellavia.service;

import java.util.List;

import kz.mellavia.dao.model.DdmDataSet;

import org.springframework.stereotype.Service;

@Service
public interface DdmDataSetSnapshotService {
    List<DdmDataSet> getDataSetSnapshotsByCode(String code);

    void createSnapshot(DdmDataSet dataSet);
}
