// Stand-in of the host platform (kd.bos): permissions, answered from records a caller puts in the
// store: bos_user.superuser marks a super user, and each perm_userperm record grants a user one
// permission item on one entity in one org (org 0 grants it in every org; a super user has every
// org). The app and view-type arguments are accepted and not needed.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public final class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    public static boolean isSuperUser(long userId) {
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "superuser", new QFilter("id", "=", userId).toArray());
        return user != null && user.getBoolean("superuser");
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String orgViewType, String entity, String permItem) {
        List<Long> orgs = grants(userId, entity, permItem);
        boolean all = orgs.remove(0L) | isSuperUser(userId);
        return new HasPermOrgResult(all, all ? allOrgs() : orgs);
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, boolean includeSub, String appId,
            String entity, String permItem) {
        return getAllPermOrgs(userId, appId, orgViewType, entity, permItem);
    }

    public static HasPermDimObjResult getHasPermDimObjs(long userId, String appId, String entity, String permItem) {
        List<Long> orgs = grants(userId, entity, permItem);
        boolean all = orgs.remove(0L) | isSuperUser(userId);
        return new HasPermDimObjResult(all, all ? allOrgs() : orgs);
    }

    public static boolean checkPermission(long userId, String appId, String entity, String permItem) {
        return isSuperUser(userId) || !grants(userId, entity, permItem).isEmpty();
    }

    private static List<Long> grants(long userId, String entity, String permItem) {
        QFilter filter = new QFilter("user", "=", userId).and("entity", "=", entity).and("permitem", "=", permItem);
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_userperm", "org", filter.toArray())) {
            if (!orgs.contains(row.getLong("org"))) {
                orgs.add(row.getLong("org"));
            }
        }
        return orgs;
    }

    private static List<Long> allOrgs() {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org", "id", null)) {
            orgs.add(row.getLong("id"));
        }
        return orgs;
    }
}
