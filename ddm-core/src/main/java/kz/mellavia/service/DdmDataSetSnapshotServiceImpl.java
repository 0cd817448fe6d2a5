/*
 * Stores each saved data set as a snapshot keyed by its code and last-updated time, and lists a
 * code's snapshots newest first.
 */
package kz.mellavia.service;

import java.util.List;
import java.util.stream.Collectors;

import kz.mellavia.dao.model.DdmDataSet;
import kz.mellavia.dao.model.DdmDataSetSnapshot;
import kz.mellavia.dao.repository.DdmDataSetSnapshotRepository;
import kz.mellavia.exception.DdmNotFoundException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service("ddmDataSetSnapshotService")
public class DdmDataSetSnapshotServiceImpl implements DdmDataSetSnapshotService {

    @Autowired
    private DdmDataSetSnapshotRepository dataSetSnapshotRepository;

    @Override
    public List<DdmDataSet> getDataSetSnapshotsByCode(String code) {
        // Ordered by lastUpdated descending; an empty or null result throws DdmNotFoundException.
        List<DdmDataSetSnapshot> snapshots = dataSetSnapshotRepository.findByCodeOrderByLastUpdatedDesc(code);
        if (CollectionUtils.isEmpty(snapshots)) {
            throw new DdmNotFoundException();
        }

        return snapshots.stream().map(DdmDataSetSnapshot::getDataSet).collect(Collectors.toList());
    }

    @Async
    @Override
    public void createSnapshot(DdmDataSet dataSet) {
        DdmDataSetSnapshot snapshot = new DdmDataSetSnapshot();
        snapshot.setCode(dataSet.getCode());
        snapshot.setLastUpdated(dataSet.getLastUpdated());
        snapshot.setDataSet(dataSet);

        dataSetSnapshotRepository.insert(snapshot);
    }
}
