/*
 * Storage operations for data sets addressed by a string code, including counts of references that
 * link to a set or to one item in it.
 */
package kz.mellavia.service.datasource;

import java.util.List;

import kz.mellavia.dao.model.DdmDataSet;

public interface DdmDataService {

	List<DdmDataSet> getAllDataSets();

	List<DdmDataSet> getAllDataSetsWithItems();

	DdmDataSet getDataSet(String dataSetCode);

	DdmDataSet save(DdmDataSet dataSet);

	DdmDataSet insert(DdmDataSet dataSet);

	void delete(String dataSetCode);

	long countLinkedDataSetReferences(String dataSetCode);

	long countLinkedDataItemReferences(String dataSetCode, String itemCode);

}
