/*
 * Names the target of a REFERENCE attribute. The repository's reference queries read rel and id
 * from the stored JSON by these property names, matching rel against DATASET and id against a data
 * set code.
 */
package kz.mellavia.dao.model.metadata;

/**
 * Where a REFERENCE attribute points: the linked data set's code, the kind of link and its href.
 */
public class DdmLink {

    private String id;
    private DdmReferenceType rel;
    private String href;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public DdmReferenceType getRel() {
        return rel;
    }

    public void setRel(DdmReferenceType rel) {
        this.rel = rel;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }
}
