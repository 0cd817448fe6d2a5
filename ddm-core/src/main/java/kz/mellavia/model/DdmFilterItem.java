/*
 * Holds one filter condition: an attribute name, a filter value kept as a string, an operation and
 * a case flag, built through constructors, static factories or setters. The two matchValue
 * overloads test one data value against it, as lower-cased text or as BigDecimal numbers. The
 * operation lists and the isNumberOperation and isTextOperation checks let callers confirm that an
 * operation suits the attribute's type before matching.
 */
package kz.mellavia.model;

import static kz.mellavia.model.FilterOperation.EMPTY;
import static kz.mellavia.model.FilterOperation.EQ;
import static kz.mellavia.model.FilterOperation.GT;
import static kz.mellavia.model.FilterOperation.GTE;
import static kz.mellavia.model.FilterOperation.LIKE;
import static kz.mellavia.model.FilterOperation.LT;
import static kz.mellavia.model.FilterOperation.LTE;
import static kz.mellavia.model.FilterOperation.NOT_EMPTY;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kz.mellavia.annotation.Mandatory;

import org.apache.commons.lang3.StringUtils;

public class DdmFilterItem {

    /**
     * Operations allowed on number attributes. Here LIKE compares the plain decimal strings.
     */
    public static final List<FilterOperation> NUMBER_OPERATIONS = Collections.unmodifiableList(
            Arrays.asList(EQ, LT, LTE, GT, GTE, LIKE, EMPTY, NOT_EMPTY));
    /**
     * Text attributes get no ordering operations, so LT, LTE, GT and GTE are number-only.
     */
    public static final List<FilterOperation> TEXT_OPERATIONS = Collections.unmodifiableList(
            Arrays.asList(EQ, LIKE, EMPTY, NOT_EMPTY));

    @Mandatory
    private String name;
    /**
     * Stays a string even for number attributes and is parsed to BigDecimal only inside
     * matchValue(Number).
     */
    private String value;
    /**
     * By default an item does a substring match that ignores case.
     */
    private FilterOperation operation = LIKE;
    /**
     * Only the text overload of matchValue reads this flag; number matching ignores it.
     */
    private boolean insensitive = true;

    /**
     * Leaves the defaults in place: LIKE, case-insensitive, and null name and value.
     */
    public DdmFilterItem() {
    }

    /**
     * Only these three fields are set, so the item stays case-insensitive until sensitive() or
     * setInsensitive(false) is called.
     */
    public DdmFilterItem(String name, String value, FilterOperation operation) {
        this.name = name;
        this.value = value;
        this.operation = operation;
    }

    @JsonIgnore
    public static DdmFilterItem like(String name, String value) {
        return new DdmFilterItem(name, value, LIKE);
    }

    @JsonIgnore
    public static DdmFilterItem eq(String name, String value) {
        return new DdmFilterItem(name, value, EQ);
    }

    @JsonIgnore
    public static DdmFilterItem lt(String name, String value) {
        return new DdmFilterItem(name, value, LT);
    }

    @JsonIgnore
    public static DdmFilterItem lte(String name, String value) {
        return new DdmFilterItem(name, value, LTE);
    }

    @JsonIgnore
    public static DdmFilterItem gt(String name, String value) {
        return new DdmFilterItem(name, value, GT);
    }

    @JsonIgnore
    public static DdmFilterItem gte(String name, String value) {
        return new DdmFilterItem(name, value, GTE);
    }

    /**
     * Changes this item and returns it, so it chains after a factory, as in eq("code",
     * "A1").sensitive().
     */
    @JsonIgnore
    public DdmFilterItem sensitive() {
        this.insensitive = false;
        return this;
    }

    @JsonIgnore
    public boolean matchValue(String value) {
        // A null on either side fails every operation except EMPTY and NOT_EMPTY, which test only
        // the data value and never read the filter value.
        if ((value == null || null == this.value) && operation != EMPTY && operation != NOT_EMPTY) {
            return false;
        }
        String filterValue = this.value;
        // Both sides are lower-cased when insensitive, so "Almaty" LIKE "alm" matches.
        if (insensitive && filterValue != null) {
            filterValue = filterValue.toLowerCase();
        }
        String dataValue = value;
        if (insensitive && dataValue != null) {
            dataValue = dataValue.toLowerCase();
        }
        // With insensitive set, "ABC" EQ "abc" is true. Any operation not named below, LIKE
        // included, falls to the substring test.
        switch (operation) {
            case EQ:
                return dataValue.equals(filterValue);
            case EMPTY:
                return StringUtils.isEmpty(dataValue);
            case NOT_EMPTY:
                // StringUtils treats only null and "" as empty, so " " passes NOT_EMPTY.
                return StringUtils.isNotEmpty(dataValue);
            default:
                return dataValue.contains(filterValue);
        }
    }

    @JsonIgnore
    public boolean matchValue(Number value) {
        if ((value == null || null == this.value) && operation != EMPTY && operation != NOT_EMPTY) {
            return false;
        }
        // either side may be null only for the EMPTY and NOT_EMPTY operations
        BigDecimal filterValue = this.value != null ? new BigDecimal(this.value) : null;
        // Numbers pass through toString, so a Double 2.5 becomes BigDecimal 2.5. A filter value
        // that is not a decimal, such as "abc", has already thrown NumberFormatException on the
        // line above.
        BigDecimal dataValue = value != null ? new BigDecimal(value.toString()) : null;
        switch (operation) {
            case EQ:
                // compareTo ignores scale, as in the ordering cases, so filter "2" EQ-matches 2.0.
                return dataValue.compareTo(filterValue) == 0;
            // Here only null counts as empty, since a number has no empty-string form.
            case EMPTY:
                return dataValue == null;
            case NOT_EMPTY:
                return dataValue != null;
            case LT:
                return dataValue.compareTo(filterValue) < 0;
            case LTE:
                return dataValue.compareTo(filterValue) <= 0;
            case GT:
                return dataValue.compareTo(filterValue) > 0;
            case GTE:
                return dataValue.compareTo(filterValue) >= 0;
            default:
                // LIKE matches digits as text, e.g. 12345 contains "234". Plain strings avoid
                // exponent notation.
                return dataValue.toPlainString().contains(filterValue.toPlainString());
        }
    }

    /**
     * A null operation is in neither list, so both checks return false for it.
     */
    @JsonIgnore
    public boolean isNumberOperation() {
        return NUMBER_OPERATIONS.contains(operation);
    }

    @JsonIgnore
    public boolean isTextOperation() {
        return TEXT_OPERATIONS.contains(operation);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public FilterOperation getOperation() {
        return operation;
    }

    public void setOperation(FilterOperation operation) {
        this.operation = operation;
    }

    public boolean isInsensitive() {
        return insensitive;
    }

    public void setInsensitive(boolean insensitive) {
        this.insensitive = insensitive;
    }
}
