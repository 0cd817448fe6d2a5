/*
 * Implements DdmDataService by passing each call straight to DdmDataSetRepository, adding only a
 * Spring cache in front of single data set lookups by code.
 */
package kz.mellavia.service.datasource;

import java.util.List;

import kz.mellavia.dao.model.DdmDataSet;
import kz.mellavia.dao.repository.DdmDataSetRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

@Service
public class DdmDataRepoService implements DdmDataService {

	@Autowired
	private DdmDataSetRepository dataSetRepository;

	@Override
	public List<DdmDataSet> getAllDataSets() {
		return dataSetRepository.findAllWithoutItems();
	}

	@Override
	public List<DdmDataSet> getAllDataSetsWithItems() {
		return dataSetRepository.findAllWithItems();
	}

	@Override
	@Cacheable(value = "DDM_DATASET_CACHE", unless="#result == null")
	public DdmDataSet getDataSet(String domainSetCode) {
		return dataSetRepository.findOne(domainSetCode);
	}

	@Override
	public DdmDataSet save(DdmDataSet dataSet) {
		return dataSetRepository.save(dataSet);
	}

	@Override
	public DdmDataSet insert(DdmDataSet dataSet) {
		return dataSetRepository.insert(dataSet);
	}

	@Override
	public void delete(String dataSetCode) {
		dataSetRepository.delete(dataSetCode);
	}

	@Override
	public long countLinkedDataSetReferences(String dataSetCode) {
		return dataSetRepository.countLinkedDataSetReferences(dataSetCode);
	}

	@Override
	public long countLinkedDataItemReferences(String dataSetCode, String itemCode) {
		return dataSetRepository.countLinkedDataItemReferences(dataSetCode, itemCode);
	}

}
