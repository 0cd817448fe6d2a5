/*
 * Static helper: nvl gives value, or other when value is null.
 */
package kz.mellavia.util;

public final class CommonUtils {

    private CommonUtils() {
    }

    public static <T> T nvl(T value, T other) {
        return value != null ? value : other;
    }
}
