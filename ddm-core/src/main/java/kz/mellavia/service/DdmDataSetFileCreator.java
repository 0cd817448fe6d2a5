/*
 * Turns a data set into a file carrying its name, content type and content.
 */
package kz.mellavia.service;

import kz.mellavia.dao.model.DdmDataSet;
import kz.mellavia.dao.model.DdmDataSetFile;

public interface DdmDataSetFileCreator {

    DdmDataSetFile create(DdmDataSet dataSet);
}
