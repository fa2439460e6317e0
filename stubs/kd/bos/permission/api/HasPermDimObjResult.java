// Stand-in of the host platform (kd.bos): the dimension objects (orgs) in which a user holds a
// permission item.
package kd.bos.permission.api;

import java.util.List;

public class HasPermDimObjResult {

    private final boolean allDimObjPerm;
    private final List<Long> dimObjs;

    public HasPermDimObjResult(boolean allDimObjPerm, List<Long> dimObjs) {
        this.allDimObjPerm = allDimObjPerm;
        this.dimObjs = dimObjs;
    }

    public boolean hasAllDimObjPerm() {
        return allDimObjPerm;
    }

    public List<Long> getHasPermDimObjs() {
        return dimObjs;
    }
}
