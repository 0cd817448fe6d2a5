/*
 * Manages data sets on top of the storage service. Reads sort items by code and add reference
 * links and reference values. Creates, updates and saves validate the set, stamp time and user,
 * write it, evict its cache entry and record a snapshot. Saving also builds a version history for
 * each item from the stored copy, and it refuses to drop items that other sets still reference.
 * Deleting refuses when the set itself is referenced. updateDataSet merges the request into the
 * loaded set and ends in saveDataSet, and every write path ends with generateMetadataLinks on the
 * returned set.
 */
package kz.mellavia.service;

import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kz.mellavia.dao.model.DdmDataItem;
import kz.mellavia.dao.model.DdmDataSet;
import kz.mellavia.dao.model.metadata.DdmAttrMetadata;
import kz.mellavia.dao.model.metadata.DdmLink;
import kz.mellavia.dao.model.metadata.DdmMetadataType;
import kz.mellavia.exception.DdmKeyDuplicationException;
import kz.mellavia.exception.DdmNotFoundException;
import kz.mellavia.exception.DdmReferenceConstraintException;
import kz.mellavia.exception.DdmValidationException;
import kz.mellavia.exception.DdmVersionValidationException;
import kz.mellavia.service.datasource.DdmDataService;
import kz.mellavia.util.UserContext;
import kz.mellavia.validate.DdmValidator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.hateoas.EntityLinks;
import org.springframework.hateoas.Link;
import org.springframework.stereotype.Service;

@Service("ddmDataSetService")
public class DdmDataSetServiceImpl implements DdmDataSetService {

    private static final Logger LOG = LoggerFactory.getLogger(DdmDataSetServiceImpl.class);

    @Autowired
    private DdmValidator dataSetValidator;

    @Autowired
    private DdmDataSetSnapshotService ddmDataSetSnapshotService;

    @Autowired
    private DdmDataSetFileService ddmDataSetFileService;

    @Autowired
    private DdmReferenceValueProvider referenceValueProvider;

    /**
     * Optional bean: when it is absent, getUserName yields nothing and lastUpdatedBy is left
     * unchanged.
     */
    @Autowired(required = false)
    private UserContext userContext;

    @Autowired
    private EntityLinks entityLinks;

    /**
     * A null result from its getDataSet is treated as "not stored" by getDataSetForRead and
     * validateDataItemReferenceConstraint.
     */
    @Autowired
    private DdmDataService ddmDataRepoService;

    @Override
    public List<DdmDataSet> getAllDataSets() {
        return ddmDataRepoService.getAllDataSets();
    }

    @Override
    public List<DdmDataSet> getAllDataSetsWithItems() {
        return ddmDataRepoService.getAllDataSetsWithItems();
    }

    @Override
    public DdmDataSet getDataSet(String domainSetCode) {
        // Used by updateDataSet and the versioning helpers, so the sets they work on are sorted
        // and carry links.
        return getDataSet(domainSetCode, 0);
    }

    @Override
    public DdmDataSet getDataSet(String domainSetCode, int referenceDepth) {
        DdmDataSet dataSet = getDataSetForRead(domainSetCode);
        // Items are reordered by their "code" value, and an absent code sorts as "", so it comes
        // first; the cast requires any present code to be a String. The merge function never fires
        // because the keys come from a map, and LinkedHashMap keeps the sorted order. Example:
        // items with codes "B", "A" and none come out as none, "A", "B". The sorted map is written
        // back onto the object the repository returned.
        dataSet.setItems(dataSet.getItems().entrySet().stream()
                .sorted(Comparator.comparing(e -> (String) e.getValue().getOrDefault("code", "")))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e1, LinkedHashMap::new)));

        // Links and reference values are added to this copy, not to the object from
        // getDataSetForRead.
        DdmDataSet result = new DdmDataSet(dataSet);
        generateMetadataLinks(result);
        referenceValueProvider.injectReferenceValues(result, referenceDepth);
        return result;
    }

    @Override
    public DdmDataSet getDataSetForRead(String domainSetCode) {
        DdmDataSet dataSet = ddmDataRepoService.getDataSet(domainSetCode);

        if (dataSet == null) {
            throw new DdmNotFoundException();
        }

        return dataSet;
    }

    @Override
    public boolean isDataSetExists(String dataSetCode) {
        // Any exception other than DdmNotFoundException propagates instead of meaning "absent".
        try {
            getDataSetForRead(dataSetCode);
        } catch (DdmNotFoundException e) {
            return false;
        }
        return true;
    }

    @Override
    @CacheEvict(value = "DDM_DATASET_CACHE", key = "#dataSet.code")
    public DdmDataSet createDataSet(DdmDataSet dataSet) {
        // A validation failure throws before anything is stamped or written.
        dataSetValidator.validate(dataSet);

        dataSet.setLastUpdated(new Date());
        getUserName().ifPresent(dataSet::setLastUpdatedBy);

        DdmDataSet result;
        try {
            result = ddmDataRepoService.insert(dataSet);
        } catch (DuplicateKeyException e) {
            throw new DdmKeyDuplicationException(dataSet.getCode());
        }

        // The snapshot is taken only after a successful insert; createSnapshot is marked @Async in
        // its implementation.
        ddmDataSetSnapshotService.createSnapshot(result);
        generateMetadataLinks(result);
        return result;
    }

    @Override
    @CacheEvict(value = "DDM_DATASET_CACHE", key = "#domainSetCode")
    public DdmDataSet updateDataSet(String domainSetCode, DdmDataSet dataSet) {
        // Loads through getDataSet, so a missing code throws DdmNotFoundException before the
        // request is examined, and the enriched loaded copy is what gets saved.
        DdmDataSet dataSetDb = getDataSet(domainSetCode);

        // Only a null code or one equal to domainSetCode gets past this check; either way the set
        // keeps domainSetCode.
        boolean isNewCode = dataSet.getCode() != null && !dataSet.getCode().equals(domainSetCode);
        if (isNewCode) {
            throw DdmValidationException.common("Data Set code cannot be changed");
        } else {
            dataSetDb.setCode(domainSetCode);
        }

        // Description and both names are always overwritten, so a null in the request clears them.
        dataSetDb.setDescription(dataSet.getDescription());
        dataSetDb.setRuName(dataSet.getRuName());
        dataSetDb.setKkName(dataSet.getKkName());

        // Stored items are kept when the request's set reports itself empty.
        if (!dataSet.isEmpty()) {
            dataSetDb.setItems(dataSet.getItems());
        }

        // A supplied version replaces the loaded one; saveDataSet turns a repository
        // OptimisticLockingFailureException into DdmVersionValidationException.
        if (dataSet.getVersion() != null) {
            dataSetDb.setVersion(dataSet.getVersion());
        }

        return saveDataSet(dataSetDb);
    }

    @Override
    @CacheEvict(value = "DDM_DATASET_CACHE", key = "#dataSet.code")
    public DdmDataSet saveDataSet(DdmDataSet dataSet) {
        // Both checks run before any field is stamped. The reference check compares with the
        // stored copy, so items this save removes must not be referenced elsewhere.
        dataSetValidator.validate(dataSet);
        validateDataItemReferenceConstraint(dataSet);

        dataSet.setLastUpdated(new Date());
        // Version histories are built before the write, so the stored set carries them.
        updateDdmDataItemsVersions(dataSet);
        getUserName().ifPresent(dataSet::setLastUpdatedBy);

        DdmDataSet result;
        try {
            result = ddmDataRepoService.save(dataSet);
            // The file is deleted only after the save succeeds; a stale-version failure leaves the
            // file in place and skips the snapshot.
            ddmDataSetFileService.deleteDataSetFile(dataSet.getCode());
        } catch (OptimisticLockingFailureException e) {
            LOG.warn(e.getMessage(), e);
            throw new DdmVersionValidationException();
        }

        ddmDataSetSnapshotService.createSnapshot(result);
        generateMetadataLinks(result);
        return result;
    }

    /**
     * For each item, this stamps one shared entry date and turns a String "version" into a number.
     * It re-reads the stored set (getDdmDataSetOrNew runs once per item) to find the item's stored
     * versions, then rewrites the item's versions map. Each history entry holds the item without
     * its versions, code and version keys.
     */
    private void updateDdmDataItemsVersions(DdmDataSet dataSet) {
        Date entryDate = new Date();
        dataSet.getItems().forEach((code, ddmDataItem) -> {
            ddmDataItem.setEntryDate(entryDate);
            // Numeric text such as "2" becomes 2.0 through Double.parseDouble; non-numeric text
            // throws NumberFormatException.
            if (ddmDataItem.get("version") != null) {
                if (ddmDataItem.get("version") instanceof String) {
                    ddmDataItem.setVersion(Double.parseDouble(ddmDataItem.get("version").toString()));
                }
            }
            DdmDataSet ddmDataSetWithVersions = getDdmDataSetOrNew(dataSet);

            Map<String, DdmDataItem> allDdmDataItemVersions = getAllDdmDataItemVersionsByCodeOrNew(code, ddmDataSetWithVersions);

            DdmDataItem preparedDdmDataItem = new DdmDataItem(ddmDataItem)
                    .removeByVarargKeys("versions", "code", "version");

            // Ensures the metadata declares a non-list NUMBER "version" attribute; although this
            // is called once per item, the attribute is added only once.
            addVersionAttributeMetadataIfNotExist(dataSet.getMetadata().getAttributes());

            // Null here means the item is stored but has no versions map; an unstored item gets an
            // empty map. The first version is then recorded under "1.0", and a save that is not a
            // new version keeps that entry.
            boolean firstVersionRecorded = allDdmDataItemVersions == null && !preparedDdmDataItem.isEmpty();
            if (firstVersionRecorded) {
                ddmDataItem.setVersions(new HashMap<String, DdmDataItem>() {
                    {
                        put("1.0", preparedDdmDataItem);
                    }
                });
            }
            // A new version bumps the number by one and stores the content under the text of the
            // new number. Example: version 2.0 becomes 3.0, stored under "3.0" beside the earlier
            // entries.
            if (ddmDataItem.isNewVersion()) {
                double nextVersion = ddmDataItem.getVersion() + 1.0;
                ddmDataItem.setVersion(nextVersion);
                ddmDataItem.setVersions(new HashMap<String, DdmDataItem>() {
                    {
                        if (allDdmDataItemVersions != null) {
                            putAll(allDdmDataItemVersions);
                        }
                        put(String.valueOf(nextVersion), preparedDdmDataItem);
                    }
                });
            } else if (!firstVersionRecorded) {
                // Otherwise the stored history is copied, and the entry whose key parses to the
                // item's current version is replaced by the new content. Example: stored {"1.0",
                // "2.0"} with version 2.0 replaces "2.0". Keys must parse as doubles, and an item
                // that is not yet stored ends with an empty map.
                ddmDataItem.setVersions(new HashMap<String, DdmDataItem>() {
                    {
                        if (allDdmDataItemVersions != null) {
                            for (Map.Entry<String, DdmDataItem> entry : allDdmDataItemVersions.entrySet()) {
                                Double version = Double.valueOf(entry.getKey());
                                if (version.equals(ddmDataItem.getVersion())) {
                                    entry.setValue(preparedDdmDataItem);
                                }
                            }
                            putAll(allDdmDataItemVersions);
                        }
                    }
                });
            }
        });
    }

    /**
     * An item missing from the given stored set yields a fresh empty map; a stored item yields its
     * versions as returned, which may be null.
     */
    private Map<String, DdmDataItem> getAllDdmDataItemVersionsByCodeOrNew(String code, DdmDataSet ddmDataSet) {
        Map<String, DdmDataItem> allDdmDataItemVersions;

        DdmDataItem ddmDataItemWithVersions = ddmDataSet.getItems().get(code);

        if (ddmDataItemWithVersions == null) {
            allDdmDataItemVersions = new HashMap<>();
        } else {
            allDdmDataItemVersions = ddmDataItemWithVersions.getVersions();
        }

        return allDdmDataItemVersions;
    }

    /**
     * Existence is checked first because getDataSet throws DdmNotFoundException for an unknown
     * code. A set that has never been saved yields an empty set, so none of its items find stored
     * versions.
     */
    private DdmDataSet getDdmDataSetOrNew(DdmDataSet dataSet) {
        DdmDataSet ddmDataSetWithVersions;
        if (isDataSetExists(dataSet.getCode())) {
            ddmDataSetWithVersions = getDataSet(dataSet.getCode());
        } else {
            ddmDataSetWithVersions = new DdmDataSet();
        }

        return ddmDataSetWithVersions;
    }

    /**
     * Expects a mutable list whose attributes all have non-null names.
     */
    private void addVersionAttributeMetadataIfNotExist(List<DdmAttrMetadata> attributes) {
        if (attributes.stream().noneMatch(ddmAttrMetadata -> ddmAttrMetadata.getName().equals("version"))) {
            DdmAttrMetadata ddmAttrMetadata = new DdmAttrMetadata();
            ddmAttrMetadata.setType(DdmMetadataType.NUMBER);
            ddmAttrMetadata.setList(false);
            ddmAttrMetadata.setName("version");
            attributes.add(ddmAttrMetadata);
        }
    }

    @Override
    @CacheEvict(value = "DDM_DATASET_CACHE", key = "#domainSetCode")
    public void deleteDataSet(String domainSetCode) {
        // The reference count is checked before anything is deleted, so a referenced set stays
        // intact and DdmReferenceConstraintException is thrown.
        validateDataSetReferenceConstraint(domainSetCode);

        ddmDataRepoService.delete(domainSetCode);
        ddmDataSetFileService.deleteDataSetFile(domainSetCode);
    }

    private void validateDataSetReferenceConstraint(String domainSetCode) {
        long refCount = ddmDataRepoService.countLinkedDataSetReferences(domainSetCode);

        if (refCount > 0) {
            throw new DdmReferenceConstraintException(domainSetCode, refCount);
        }
    }

    /**
     * Reads the raw stored set straight from storage; a set that is not yet stored has nothing to
     * lose. An item counts as deleted when its code is no longer a key of the new items map:
     * stored A and B with new A checks only B. The first referenced deleted item throws, reporting
     * the set code and that item's reference count.
     */
    private void validateDataItemReferenceConstraint(DdmDataSet newDataSet) {
        String domainSetCode = newDataSet.getCode();
        DdmDataSet oldDataSet = ddmDataRepoService.getDataSet(domainSetCode);
        if (oldDataSet == null) {
            return;
        }

        List<DdmDataItem> deletedItems = oldDataSet.getItemsList()
                .stream()
                .filter(item -> newDataSet.getItems().get(item.getCode()) == null)
                .collect(Collectors.toList());

        deletedItems.forEach(item -> {
            long refCount = ddmDataRepoService.countLinkedDataItemReferences(domainSetCode, item.getCode());
            if (refCount > 0) {
                throw new DdmReferenceConstraintException(domainSetCode, refCount);
            }
        });
    }

    /**
     * Generates and assigns links to corresponding attributes
     */
    private void generateMetadataLinks(DdmDataSet dataSet) {
        // Every REFERENCE attribute must carry a link. Its href is set to the single-resource link
        // for DdmDataSet with the link's id, changing the attributes of the set passed in.
        dataSet.getMetadata().getAttributes().stream()
                .filter(attr -> DdmMetadataType.REFERENCE.equals(attr.getType()))
                .forEach(attr -> {
                    DdmLink reference = attr.getLink();
                    Link link = entityLinks.linkToSingleResource(DdmDataSet.class, reference.getId());
                    reference.setHref(link.getHref());
                });
    }

    /**
     * Empty when there is no UserContext bean or it holds no current user.
     */
    private Optional<String> getUserName() {
        if (userContext != null && userContext.getUser() != null) {
            return Optional.of(userContext.getUser().getName());
        }

        return Optional.empty();
    }
}
