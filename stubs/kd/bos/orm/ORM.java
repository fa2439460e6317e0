// Stand-in of the host platform (kd.bos): new records and primary keys from the in-memory store.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Metadata;
import kd.bos.host.Store;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Metadata.get(entity).getType());
    }

    /** Gives the record (and its entry rows) an id before it is saved. */
    public void setPrimaryKey(DynamicObject object) {
        Store.get().assignIds(object);
    }
}
