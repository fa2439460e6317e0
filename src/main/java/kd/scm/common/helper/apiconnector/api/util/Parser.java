package kd.scm.common.helper.apiconnector.api.util;

/**
 * Null-safe conversions of values read from records.
 */
public class Parser {

    /** The value as text; null gives an empty text. */
    public static String toString(Object value) {
        return value == null ? "" : String.valueOf(value);
    }
}
