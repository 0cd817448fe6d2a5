/*
 * Describes one attribute of a data set's items. Name and type are checked when the enclosing
 * metadata is validated through @Valid.
 */
package kz.mellavia.dao.model.metadata;

import kz.mellavia.annotation.Mandatory;

/**
 * One attribute: its name, its type, whether it holds a list, and the link of a reference.
 */
public class DdmAttrMetadata {

    @Mandatory
    private String name;
    @Mandatory
    private DdmMetadataType type;
    /**
     * When true the item holds a list of values, and the item reference query then looks inside
     * that JSON array.
     */
    private boolean list;
    private DdmLink link;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DdmMetadataType getType() {
        return type;
    }

    public void setType(DdmMetadataType type) {
        this.type = type;
    }

    public boolean isList() {
        return list;
    }

    public void setList(boolean list) {
        this.list = list;
    }

    public DdmLink getLink() {
        return link;
    }

    public void setLink(DdmLink link) {
        this.link = link;
    }
}
