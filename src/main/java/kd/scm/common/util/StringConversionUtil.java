package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Text conversions.
 */
public class StringConversionUtil {

    /** The comma-separated values of the text, trimmed and without empty ones; "1, 2," gives [1, 2]. */
    public static List<String> conversion(String text) {
        List<String> values = new ArrayList<>();
        if (text == null) {
            return values;
        }
        for (String value : text.split(",")) {
            if (!value.trim().isEmpty()) {
                values.add(value.trim());
            }
        }
        return values;
    }
}
