// Stand-in of the host platform (kd.bos): collection helpers.
package kd.bos.entity.plugin.support.util;

import java.util.Collection;

public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
