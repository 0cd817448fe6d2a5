/*
 * A filter is a list of DdmFilterItem conditions plus a FilterType saying whether every item must
 * match (AND, the default) or any one may (OR). and() and or() start an empty filter, filter(...)
 * appends items and returns the same instance for chaining, and fromString reads the same
 * structure from JSON.
 */
package kz.mellavia.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;

import kz.mellavia.helper.TransformationHelper;

public class DdmFilter extends ArrayList<DdmFilterItem> {

    private FilterType type = FilterType.AND;

    public FilterType getType() {
        return type;
    }

    public void setType(FilterType type) {
        this.type = type;
    }

    @JsonIgnore
    public DdmFilter filter(DdmFilterItem ddmFilterItem) {
        super.add(ddmFilterItem);
        return this;
    }
    
    @JsonIgnore
    public static DdmFilter and() {
        DdmFilter filter = new DdmFilter();
        filter.setType(FilterType.AND);
        return filter;
    }

    @JsonIgnore
    public static DdmFilter or() {
        DdmFilter filter = new DdmFilter();
        filter.setType(FilterType.OR);
        return filter;
    }

    public static DdmFilter fromString(String value) throws Exception {
        return TransformationHelper.jsonToJava(value, DdmFilter.class);
    }
}
