package kz.mellavia.service;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kz.mellavia.dao.model.DdmDataSet;
import kz.mellavia.exception.DdmNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DdmReferenceService {
    private static final Logger LOG = LoggerFactory.getLogger(DdmReferenceService.class);

    @Autowired
    private DdmDataSetService ddmDataSetService;

    /**
     * @return return list of DataSets code {@link DdmDataSet}
     */
    public List<String> getAllDataSetIds() {
        return ddmDataSetService.getAllDataSets()
                .stream()
                .map(DdmDataSet::getCode)
                .collect(Collectors.toList());
    }

    /**
     * @param dataSetCode DataSet code {@link DdmDataSet}
     * @return return list of allow reference codes from DataSet reference by dataSetCode parameter,
     * or an empty list when the DataSet is not found or cannot be read
     */
    public List<String> getDataSetItemCodes(String dataSetCode) {
        try {
            // Item codes come back in the "code" order that getDataSet applies.
            return new ArrayList<>(ddmDataSetService.getDataSet(dataSetCode).getItems().keySet());
        } catch (DdmNotFoundException e) {
            // return empty list
        } catch (Exception e) {
            // Any other failure is logged and also yields an empty list rather than an error.
            LOG.error(e.getMessage(), e);
        }
        return new ArrayList<>(0);
    }
}
