/*
 * Holds the ordered attribute list of a data set, checked attribute by attribute through @Valid,
 * and looks attributes up by name.
 */
package kz.mellavia.dao.model.metadata;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;

/**
 * Describes the attributes that the items of a data set hold.
 */
public class DdmMetadata {

    @Valid
    private List<DdmAttrMetadata> attributes = new ArrayList<>();

    public List<DdmAttrMetadata> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<DdmAttrMetadata> attributes) {
        this.attributes = attributes == null ? new ArrayList<>() : attributes;
    }

    /**
     * The attribute of that name or, when there is none, a new TEXT, non-list attribute of that
     * name, which is not added to the list.
     */
    public DdmAttrMetadata getAttribute(String name) {
        // A name without an attribute gets a fresh TEXT attribute on every call, so changes made
        // to it are lost. A null name throws NullPointerException.
        return attributes.stream()
                .filter(attr -> name.equals(attr.getName()))
                .findFirst()
                .orElseGet(() -> {
                    DdmAttrMetadata attr = new DdmAttrMetadata();
                    attr.setName(name);
                    attr.setType(DdmMetadataType.TEXT);
                    return attr;
                });
    }
}
