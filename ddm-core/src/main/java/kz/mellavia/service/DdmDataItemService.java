/*
 * Reads and replaces the items of a data set identified by its code. Read methods take a
 * referenceDepth that is passed on to data set loading. onDate selects items valid at that time,
 * and the version overload returns one stored version of an item.
 */
package kz.mellavia.service;

import java.util.Date;
import java.util.List;

import kz.mellavia.dao.model.DdmDataItem;
import kz.mellavia.model.DdmFilter;

public interface DdmDataItemService {

    List<DdmDataItem> getAllDataItems(String domainSetCode, int referenceDepth, Date onDate);

    DdmDataItem getDataItem(String domainSetCode, String itemCode, int referenceDepth);

    DdmDataItem getDataItem(String domainSetCode, String itemCode, double version, int referenceDepth);

    List<DdmDataItem> updateDataItems(String domainSetCode, List<DdmDataItem> dataItems);

    List<DdmDataItem> getDataItems(String domainSetCode, DdmFilter filter, int referenceDepth, Date onDate);
}
