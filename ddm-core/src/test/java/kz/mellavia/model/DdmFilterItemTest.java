/*
 * Checks DdmFilterItem.matchValue for text and numbers across the filter operations, with and
 * without case sensitivity, and for null values.
 */
package kz.mellavia.model;

import static kz.mellavia.model.FilterOperation.EMPTY;
import static kz.mellavia.model.FilterOperation.NOT_EMPTY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DdmFilterItemTest {

    @Test
    void textIsInsensitiveUntilSensitive() {
        // By default EQ compares the whole text ignoring case, so ALMA misses. LIKE looks for a
        // substring ignoring case, so MAT hits and TAM does not.
        assertTrue(DdmFilterItem.eq("n", "ALMATY").matchValue("Almaty"));
        assertFalse(DdmFilterItem.eq("n", "ALMA").matchValue("Almaty"));
        assertTrue(DdmFilterItem.like("n", "MAT").matchValue("Almaty"));
        assertFalse(DdmFilterItem.like("n", "TAM").matchValue("Almaty"));

        // After sensitive() case matters: MAT is not in Almaty, but lmat is.
        assertFalse(DdmFilterItem.eq("n", "ALMATY").sensitive().matchValue("Almaty"));
        assertTrue(DdmFilterItem.eq("n", "Almaty").sensitive().matchValue("Almaty"));
        assertFalse(DdmFilterItem.like("n", "MAT").sensitive().matchValue("Almaty"));
        assertTrue(DdmFilterItem.like("n", "lmat").sensitive().matchValue("Almaty"));
    }

    @Test
    void emptyAndNotEmptyIgnoreTheFilterValue() {
        // The filter value is null here, so EMPTY and NOT_EMPTY look only at the checked value.
        DdmFilterItem empty = new DdmFilterItem("n", null, EMPTY);
        assertTrue(empty.matchValue(""));
        assertFalse(empty.matchValue("a"));

        DdmFilterItem notEmpty = new DdmFilterItem("n", null, NOT_EMPTY);
        assertFalse(notEmpty.matchValue(""));
        assertTrue(notEmpty.matchValue("a"), "NOT_EMPTY text");
        assertTrue(notEmpty.matchValue(1), "NOT_EMPTY number");
    }

    @Test
    void numbersCompareByValueAndLikeMatchesDigits() {
        // The filter text is compared as a number: 10 is not greater than 10, and EQ holds for 2
        // against 2.0.
        assertTrue(DdmFilterItem.gt("n", "10").matchValue(10.5));
        assertFalse(DdmFilterItem.gt("n", "10").matchValue(10));
        assertTrue(DdmFilterItem.gte("n", "10").matchValue(10.0));
        assertFalse(DdmFilterItem.gte("n", "10").matchValue(9.99));
        assertTrue(DdmFilterItem.lt("n", "10").matchValue(-3L));
        assertFalse(DdmFilterItem.lt("n", "10").matchValue(10.0));
        assertTrue(DdmFilterItem.lte("n", "10").matchValue(10.0));
        assertFalse(DdmFilterItem.lte("n", "10").matchValue(10.01));
        assertTrue(DdmFilterItem.eq("n", "2.5").matchValue(2.5));
        assertFalse(DdmFilterItem.eq("n", "2.5").matchValue(2.4));
        assertTrue(DdmFilterItem.eq("n", "2").matchValue(2.0), "EQ ignores scale");

        // LIKE on a number searches its plain digit text: 12345 holds 234 but not 35, and 1e7 is
        // written 10000000.
        assertTrue(DdmFilterItem.like("n", "234").matchValue(12345));
        assertFalse(DdmFilterItem.like("n", "35").matchValue(12345));
        assertTrue(DdmFilterItem.like("n", "10000").matchValue(1e7), "plain digits, not 1.0E7");
    }

    @Test
    void nullValueMatchesOnlyEmpty() {
        // For every operation a null value matches only EMPTY. The casts pick the String and
        // Number overloads of matchValue.
        for (FilterOperation operation : FilterOperation.values()) {
            DdmFilterItem filterItem = new DdmFilterItem("n", "1", operation);
            assertEquals(operation == EMPTY, filterItem.matchValue((String) null), operation.name());
            assertEquals(operation == EMPTY, filterItem.matchValue((Number) null), operation.name());
        }
    }
}
