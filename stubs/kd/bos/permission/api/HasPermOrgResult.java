// Stand-in of the host platform (kd.bos): the orgs in which a user holds a permission item.
package kd.bos.permission.api;

import java.util.List;

public class HasPermOrgResult {

    private final boolean allOrgPerm;
    private final List<Long> orgs;

    public HasPermOrgResult(boolean allOrgPerm, List<Long> orgs) {
        this.allOrgPerm = allOrgPerm;
        this.orgs = orgs;
    }

    public boolean hasAllOrgPerm() {
        return allOrgPerm;
    }

    public List<Long> getHasPermOrgs() {
        return orgs;
    }
}
