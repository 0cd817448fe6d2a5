/*
 * Serves the data items of a data set loaded through DdmDataSetService, merging in items from
 * continuation data sets named "<code>_part_2", "<code>_part_3" and so on. List reads keep only
 * the items valid on the given date, or on the current time if none is given. Filtered reads also
 * test each item against a DdmFilter, using the data set's attribute metadata to pick number or
 * text comparison. Updates replace the main data set's whole item list, reject duplicate codes,
 * save it and evict its cache entry.
 */
package kz.mellavia.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kz.mellavia.dao.model.DdmDataItem;
import kz.mellavia.dao.model.DdmDataSet;
import kz.mellavia.dao.model.metadata.DdmAttrMetadata;
import kz.mellavia.dao.model.metadata.DdmMetadata;
import kz.mellavia.exception.DdmKeyDuplicationException;
import kz.mellavia.exception.DdmNotFoundException;
import kz.mellavia.exception.DdmValidationException;
import kz.mellavia.model.DdmFilter;
import kz.mellavia.model.DdmFilterItem;
import kz.mellavia.model.FilterOperation;
import kz.mellavia.model.FilterType;
import kz.mellavia.util.CommonUtils;
import kz.mellavia.validate.DdmValidator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.stereotype.Service;

@Service("ddmDataItemService")
public class DdmDataItemServiceImpl implements DdmDataItemService {

    @Autowired
    private DdmDataSetService ddmDataSetService;
    @Autowired
    private DdmValidator dataSetValidator;

    /**
     * Filter items naming these fields are dropped before matching, so they never decide which
     * items pass; validity dates are judged only by checkValidityDateRange against onDate.
     */
    private static final Set<String> FILTER_IGNORE_FIELDS = new HashSet<>(Arrays.asList("fromDate", "toDate"));

    @Override
    public List<DdmDataItem> getAllDataItems(String domainSetCode, int referenceDepth, Date onDate) {

        DdmDataSet dataSet = ddmDataSetService.getDataSet(domainSetCode, referenceDepth);

        // Without a date, validity is judged against the moment of the call.
        Date validityDate = onDate != null ? onDate : new Date();
        return addParts(dataSet.getItemsList(), domainSetCode, referenceDepth).stream()
                .filter(it -> checkValidityDateRange(validityDate, it))
                .collect(Collectors.toList());
    }

    /**
     * Both bounds are exclusive: an item whose fromDate or toDate equals validityDate exactly is
     * rejected. A missing bound leaves that side open, and an item with neither bound is always
     * valid.
     */
    private static boolean checkValidityDateRange(Date validityDate, DdmDataItem it) {
        Date fromDate = it.getFromDate();
        Date toDate = it.getToDate();
        if (fromDate == null && toDate == null) {
            return true;
        }
        boolean fitsFromDate = true;
        if (fromDate != null) {
            fitsFromDate = fromDate.before(validityDate);
        }
        boolean fitsToDate = true;
        if (toDate != null) {
            fitsToDate = toDate.after(validityDate);
        }
        return fitsFromDate && fitsToDate;
    }

    @Override
    public DdmDataItem getDataItem(String domainSetCode, String itemCode, int referenceDepth) {
        DdmDataSet dataSet = ddmDataSetService.getDataSet(domainSetCode, referenceDepth);
        // The lookup runs on the merged map, so an item defined only in a part data set is found
        // too; when several sets hold the same code, the highest-numbered part wins because putAll
        // overwrites earlier entries.
        DdmDataItem item = addParts(dataSet.getItems(), domainSetCode, referenceDepth).get(itemCode);
        if (item == null) {
            throw new DdmNotFoundException();
        }
        return item;
    }

    @Override
    public DdmDataItem getDataItem(String domainSetCode, String itemCode, double version, int referenceDepth) {
        // The current item is resolved first, so a missing item throws DdmNotFoundException before
        // any version is looked at.
        DdmDataItem item = getDataItem(domainSetCode, itemCode, referenceDepth);

        // Versions are keyed by String.valueOf(double), so version 1 is looked up as "1.0"; an item
        // with no versions has none to find.
        @SuppressWarnings("unchecked")
        Map<String, Object> ddmDataItem = (Map<String, Object>) CommonUtils.nvl(item.getVersions(),
                Collections.<String, DdmDataItem>emptyMap()).get(String.valueOf(version));
        if (ddmDataItem == null) {
            throw new DdmNotFoundException();
        }
        // The stored version is a raw map and is wrapped in a new DdmDataItem.
        return new DdmDataItem(ddmDataItem);
    }

    @Override
    @CacheEvict(value = "DDM_DATASET_CACHE", key = "#domainSetCode")
    public List<DdmDataItem> updateDataItems(String domainSetCode, List<DdmDataItem> dataItems) {
        // addParts is not used here, so only the main data set's items are replaced and part data
        // sets are left as they are.
        DdmDataSet dataSet = ddmDataSetService.getDataSet(domainSetCode);
        // If setItemsList invokes this merge lambda for two items, it throws
        // DdmKeyDuplicationException with the first item's code, and saveDataSet is never reached.
        dataSet.setItemsList(dataItems, (it1, it2) -> {
            throw new DdmKeyDuplicationException(it1.getCode());
        });

        // The result is the saved data set's items. @CacheEvict drops the DDM_DATASET_CACHE entry
        // for domainSetCode only after the method returns normally, so a failed update leaves the
        // cache untouched.
        return ddmDataSetService.saveDataSet(dataSet).getItemsList();
    }

    @Override
    public List<DdmDataItem> getDataItems(String domainSetCode, DdmFilter filter, int referenceDepth,
                                          Date onDate) {

        // Validation runs before any data set is loaded.
        dataSetValidator.validate(filter);

        DdmDataSet dataSet = ddmDataSetService.getDataSet(domainSetCode, referenceDepth);
        Date validityDate = onDate != null ? onDate : new Date();
        List<DdmDataItem> result = addParts(dataSet.getItemsList(), domainSetCode, referenceDepth).stream()
                .filter(it -> checkValidityDateRange(validityDate, it))
                .filter(it -> matchFilter(it, filter, dataSet.getMetadata()))
                .collect(Collectors.toList());
        // Unlike getAllDataItems, finding no match is reported as DdmNotFoundException instead of
        // an empty list.
        if (result.isEmpty()) {
            throw new DdmNotFoundException();
        }
        return result;
    }

    /**
     * Ignored fields are removed first. With OR, a filter left empty matches nothing, because
     * anyMatch on an empty stream is false. With AND, it matches every item, because allMatch is
     * true. For example, an OR filter holding only a fromDate item excludes all items.
     */
    private boolean matchFilter(DdmDataItem dataItem, DdmFilter filter, DdmMetadata metadata) {
        Stream<DdmFilterItem> filterStream = filter.stream()
                .filter(filterItem -> !FILTER_IGNORE_FIELDS.contains(filterItem.getName()));
        if (FilterType.OR == filter.getType()) {
            return filterStream
                    .anyMatch(filterItem -> matchFilterItem(dataItem, filterItem, metadata));
        } else {
            return filterStream
                    .allMatch(filterItem -> matchFilterItem(dataItem, filterItem, metadata));
        }
    }

    private boolean matchFilterItem(DdmDataItem dataItem, DdmFilterItem filterItem, DdmMetadata metadata) {
        // The attribute's metadata, not the runtime value, decides whether the value is tested as
        // a whole or element by element.
        DdmAttrMetadata attrMeta = metadata.getAttribute(filterItem.getName());
        Object attrValue = dataItem.get(filterItem.getName());
        if (attrMeta.isList()) {
            return matchFilterItemForList(filterItem, attrMeta, attrValue);
        } else {
            return matchFilterItemForValue(filterItem, attrMeta, attrValue);
        }
    }

    /**
     * A null list counts as empty; an empty list matches EMPTY and no other filter item.
     */
    private boolean matchFilterItemForList(DdmFilterItem filterItem, DdmAttrMetadata attrMeta, Object attrValue) {
        List<?> values = attrValue == null ? new ArrayList<Object>() : (List<?>) attrValue;
        if (values.isEmpty()) {
            return filterItem.getOperation() == FilterOperation.EMPTY;
        }
        // A non-empty list passes when matchValue accepts at least one element.
        return values.stream().anyMatch(value -> matchFilterItemForValue(filterItem, attrMeta, value));
    }

    /**
     * Operation and value checks happen here, once per compared value. A wrong operation is
     * therefore reported only when some item reaches this point, and a data set with no valid
     * items never triggers it. Non-number values are compared as text, and null is passed as null
     * rather than the string "null".
     */
    private boolean matchFilterItemForValue(DdmFilterItem filterItem, DdmAttrMetadata attrMeta, Object attrValue) {
        switch (attrMeta.getType()) {
            case NUMBER:
                validateNumberFilter(filterItem);
                return filterItem.matchValue((Number) attrValue);
            default:
                validateTextFilter(filterItem);
                return filterItem.matchValue(Objects.toString(attrValue, null));
        }
    }

    /**
     * Accepts a null value or anything BigDecimal can parse, such as "1.5" or "-2E3"; a value like
     * "abc" throws DdmValidationException.
     */
    private void validateNumberFilter(DdmFilterItem filter) {
        if (!filter.isNumberOperation()) {
            throw DdmValidationException.common(
                    "Wrong number filter operation type: " + filter.getOperation()
                            + ", expected: " + DdmFilterItem.NUMBER_OPERATIONS);
        }
        try {
            if (filter.getValue() != null) {
                new BigDecimal(filter.getValue());
            }
        } catch (NumberFormatException e) {
            throw DdmValidationException.common("Wrong number filter value: " + filter.getValue());
        }
    }

    /**
     * For text attributes only the operation is checked; the value itself is not validated.
     */
    private void validateTextFilter(DdmFilterItem filter) {
        if (!filter.isTextOperation()) {
            throw DdmValidationException.common(
                    "Wrong text filter operation type: " + filter.getOperation()
                            + ", expected: " + DdmFilterItem.TEXT_OPERATIONS);
        }
    }

    // Collects items from the "<code>_part_N" data sets until one cannot be loaded
    private Map<String, DdmDataItem> addParts(Map<String, DdmDataItem> firstResult, String domainSetCode, int referenceDepth) {
        try {
            boolean partLoaded = true;
            // The counter is incremented before use, so the first lookup is "<code>_part_2"; the
            // main data set plays the role of part 1.
            int partNumber = 1;
            // A copy is filled so that the map passed in is left unchanged.
            Map<String, DdmDataItem> results = new HashMap<>(firstResult);
            DdmDataSet dataSet = null;
            // The walk stops at the first part that fails to load. If _part_2 is missing but
            // _part_3 exists, _part_3 is never read.
            while (partLoaded) {
                partNumber++;
                String domainSetCodePart = domainSetCode + "_part_" + partNumber;
                try {
                    dataSet = ddmDataSetService.getDataSet(domainSetCodePart, referenceDepth);
                } catch (Exception e) {
                    // dataSet still holds the previous part, so only partLoaded stops it being
                    // added again.
                    partLoaded = false;
                }
                if (dataSet != null && partLoaded) {
                    results.putAll(dataSet.getItems());
                }
            }
            return results;
        } catch (Exception e) {
            return firstResult;
        }
    }

    /**
     * Same walk as the map version, but items are appended, so a code present in several data sets
     * appears once per set in the list.
     */
    private List<DdmDataItem> addParts(List<DdmDataItem> firstResult, String domainSetCode, int referenceDepth) {
        try {
            boolean partLoaded = true;
            int partNumber = 1;
            List<DdmDataItem> results = new ArrayList<>(firstResult);
            DdmDataSet dataSet = null;
            while (partLoaded) {
                partNumber++;
                String domainSetCodePart = domainSetCode + "_part_" + partNumber;
                try {
                    dataSet = ddmDataSetService.getDataSet(domainSetCodePart, referenceDepth);
                } catch (Exception e) {
                    partLoaded = false;
                }
                if (dataSet != null && partLoaded) {
                    results.addAll(dataSet.getItemsList());
                }
            }
            return results;
        } catch (Exception e) {
            return firstResult;
        }
    }
}
