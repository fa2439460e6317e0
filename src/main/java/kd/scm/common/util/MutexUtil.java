package kd.scm.common.util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A lock on one record for one operation: it is granted once and refused while held, until it is
 * released.
 */
public class MutexUtil {

    private static final Set<String> LOCKS = ConcurrentHashMap.newKeySet();

    /** Takes the lock; false when it is already held. */
    public static boolean request(String dataId, String entity, String operation) {
        return LOCKS.add(key(dataId, entity, operation));
    }

    public static void release(String dataId, String entity, String operation) {
        LOCKS.remove(key(dataId, entity, operation));
    }

    private static String key(String dataId, String entity, String operation) {
        return entity + "/" + operation + "/" + dataId;
    }
}
