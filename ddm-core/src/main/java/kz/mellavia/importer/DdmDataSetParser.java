/*
 * Strategy for reading an uploaded data set file. ableToParse says whether an implementation
 * handles a file, and parse builds the data set from the stream and its metadata.
 */
package kz.mellavia.importer;

import java.io.InputStream;

import kz.mellavia.dao.model.DdmDataSet;
import kz.mellavia.dao.model.DdmDataSetFile;
import kz.mellavia.dao.model.metadata.DdmMetadata;

public interface DdmDataSetParser {

    boolean ableToParse(DdmDataSetFile file);

    DdmDataSet parse(String name, InputStream documentStream, DdmMetadata metadata);
}
