/*
 * Holds one data item as an ordered map of property name to value, with typed accessors for the
 * properties the program reads by name. Values are either Java objects set here or whatever
 * Jackson produced from JSON. So the getters turn numbers back into dates, any number into a
 * double version, and nested version maps into items.
 */
package kz.mellavia.dao.model;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One item of a data set. Every property is a map entry, so JSON reads and writes it as a plain
 * object.
 */
public class DdmDataItem extends LinkedHashMap<String, Object> {

    public DdmDataItem() {
    }

    /**
     * Copies the entries in their order; the values themselves stay the same objects.
     */
    public DdmDataItem(Map<String, Object> values) {
        super(values);
    }

    public String getCode() {
        return (String) get("code");
    }

    public void setCode(String code) {
        put("code", code);
    }

    public Date getFromDate() {
        return toDate(get("fromDate"));
    }

    public void setFromDate(Date fromDate) {
        put("fromDate", fromDate);
    }

    public Date getToDate() {
        return toDate(get("toDate"));
    }

    public void setToDate(Date toDate) {
        put("toDate", toDate);
    }

    public void setEntryDate(Date entryDate) {
        put("entryDate", entryDate);
    }

    /**
     * 0 when the item has no version yet, so its first new version is 1.0.
     */
    public Double getVersion() {
        Object version = get("version");
        // JSON may give the version back as an Integer or a Double, so any Number is taken; a
        // stored 2 reads as 2.0.
        return version == null ? 0.0 : ((Number) version).doubleValue();
    }

    public void setVersion(double version) {
        put("version", version);
    }

    /**
     * True when the client asks for a new version of the item.
     */
    public boolean isNewVersion() {
        return Boolean.TRUE.equals(get("newVersion"));
    }

    /**
     * The recorded states keyed by version number, null when there are none. States read back
     * from JSON are turned into items in place.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Map<String, DdmDataItem> getVersions() {
        Map<String, Object> versions = (Map<String, Object>) get("versions");
        if (versions != null) {
            // replaceAll writes the converted items back into the stored map, so later calls find
            // DdmDataItem values and skip the conversion.
            versions.replaceAll((version, state) -> state instanceof DdmDataItem
                    ? state : new DdmDataItem((Map<String, Object>) state));
        }
        return (Map) versions;
    }

    public void setVersions(Map<String, DdmDataItem> versions) {
        if (versions == null) {
            remove("versions");
        } else {
            put("versions", versions);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> getList(String key) {
        // The cast checks nothing; a wrong element type fails where an element is used.
        return (List<T>) get(key);
    }

    public DdmDataItem removeByVarargKeys(String... keys) {
        for (String key : keys) {
            remove(key);
        }
        return this;
    }

    private static Date toDate(Object value) {
        // Jackson writes a Date as epoch milliseconds, so an item read from JSON holds a number
        // here. Any other value must already be a Date or null.
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        return (Date) value;
    }
}
