// Stand-in of the host platform (kd.bos): the organisation tree, read from the bos_org records.
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class OrgUnitServiceHelper {

    private OrgUnitServiceHelper() {
    }

    /** The org without a parent (the first one saved when there are several), or 0. */
    public static long getRootOrgId() {
        DynamicObject root = QueryServiceHelper.queryOne("bos_org", "id", new QFilter("parent", "is null", null).toArray());
        return root == null ? 0L : root.getLong("id");
    }
}
