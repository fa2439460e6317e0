// Stand-in of the host platform (kd.bos): emptiness test for any value.
package kd.bos.dataentity.utils;

import kd.bos.host.Values;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    /** Null, an empty text, collection, map or array. */
    public static boolean isEmpty(Object value) {
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() == 0;
        }
        return Values.isBlank(value);
    }
}
