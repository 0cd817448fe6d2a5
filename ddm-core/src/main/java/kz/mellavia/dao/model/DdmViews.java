/*
 * Jackson views that choose whether a data set is written with its items.
 */
package kz.mellavia.dao.model;

/**
 * JSON views: a data set alone, or a data set with its items.
 */
public class DdmViews {

    public interface DataSetView {
    }

    public interface DataSetWithItemsView extends DataSetView {
    }
}
