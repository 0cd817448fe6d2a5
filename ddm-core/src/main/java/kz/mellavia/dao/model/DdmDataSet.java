/*
 * Models a data set as header fields, attribute metadata and an ordered map of items keyed by item
 * code. The items map is what JSON stores. The list accessors and the attribute-name union are
 * ignored by Jackson and serve callers that work item by item. The setters swap null metadata or
 * items for empty ones, so code reading them needs no null check.
 */
package kz.mellavia.dao.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonView;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.stream.Collectors;

import javax.validation.Valid;

import kz.mellavia.annotation.Mandatory;
import kz.mellavia.dao.model.metadata.DdmAttrMetadata;
import kz.mellavia.dao.model.metadata.DdmMetadata;

/**
 * A named data set: attribute metadata and the items keyed by item code, in order.
 */
public class DdmDataSet {

    @Mandatory
    private String code;
    private String description;
    private String ruName;
    private String kkName;
    /**
     * The row version used for optimistic locking; the repository sets it from its version column
     * after each read and save.
     */
    private Long version;
    private Date lastUpdated;
    private String lastUpdatedBy;
    @Valid
    private DdmMetadata metadata = new DdmMetadata();
    /**
     * Written only when no view is active or the active view is DataSetWithItemsView, so
     * DataSetView output leaves items out.
     */
    @JsonView(DdmViews.DataSetWithItemsView.class)
    private Map<String, DdmDataItem> items = new LinkedHashMap<>();

    public DdmDataSet() {
    }

    /**
     * Copies every field and each item, so that changes to the copy never reach the original.
     */
    public DdmDataSet(DdmDataSet other) {
        this.code = other.code;
        this.description = other.description;
        this.ruName = other.ruName;
        this.kkName = other.kkName;
        this.version = other.version;
        this.lastUpdated = other.lastUpdated;
        this.lastUpdatedBy = other.lastUpdatedBy;
        this.metadata = other.metadata;
        // Each item is put as a new DdmDataItem with the same entries, so adding or removing keys
        // on a copied item does not change the original item.
        other.items.forEach((itemCode, item) -> items.put(itemCode, new DdmDataItem(item)));
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getRuName() {
        return ruName;
    }

    public void setRuName(String ruName) {
        this.ruName = ruName;
    }

    public String getKkName() {
        return kkName;
    }

    public void setKkName(String kkName) {
        this.kkName = kkName;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public String getLastUpdatedBy() {
        return lastUpdatedBy;
    }

    public void setLastUpdatedBy(String lastUpdatedBy) {
        this.lastUpdatedBy = lastUpdatedBy;
    }

    public DdmMetadata getMetadata() {
        return metadata;
    }

    public void setMetadata(DdmMetadata metadata) {
        this.metadata = metadata == null ? new DdmMetadata() : metadata;
    }

    public Map<String, DdmDataItem> getItems() {
        return items;
    }

    public void setItems(Map<String, DdmDataItem> items) {
        this.items = items == null ? new LinkedHashMap<>() : items;
    }

    @JsonIgnore
    public List<DdmDataItem> getItemsList() {
        // A new list in map order; adding to or removing from it does not change the items map.
        return new ArrayList<>(items.values());
    }

    /**
     * Keys the items by their code; merge decides when two items share a code.
     */
    @JsonIgnore
    public void setItemsList(List<DdmDataItem> itemsList, BinaryOperator<DdmDataItem> merge) {
        // Items with the same code are merged in place. With merge (a, b) -> b, items x1 and x2
        // both coded "x" leave one entry "x" holding x2, at the position where x1 was.
        this.items = itemsList.stream()
                .collect(Collectors.toMap(DdmDataItem::getCode, item -> item, merge, LinkedHashMap::new));
    }

    @JsonIgnore
    public boolean isEmpty() {
        return items.isEmpty();
    }

    public int size() {
        return items.size();
    }

    /**
     * The metadata attribute names, then every key that any item holds, each once.
     */
    @JsonIgnore
    public Set<String> getAllAttributeNames() {
        Set<String> names = new LinkedHashSet<>();
        metadata.getAttributes().stream().map(DdmAttrMetadata::getName).forEach(names::add);
        // Example: attributes [code, name] and items with keys code and fromDate give [code, name,
        // fromDate]; the set keeps each name at its first position.
        items.values().forEach(item -> names.addAll(item.keySet()));
        return names;
    }
}
