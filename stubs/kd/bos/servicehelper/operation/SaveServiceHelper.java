// Stand-in of the host platform (kd.bos): saves records straight to the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] records) {
        return Store.get().save(records).toArray();
    }
}
