package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Organisation helpers.
 */
public class OrgUtil {

    /** The "view" permission item of a business entity. */
    private static final String VIEW_PERMITEM = "47150e89000000ac";

    /**
     * The purchasing orgs (fispurchase) in which the current user may view the entity: all of them
     * when the permission holds in every org (as it does for a super user).
     */
    public static List<Long> getAllPurViewPermissionOrgs(String entity) {
        long userId = RequestContext.get().getCurrUserId();
        QFilter filter = new QFilter("fispurchase", "=", Boolean.TRUE);
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, null, null, entity, VIEW_PERMITEM);
        if (!result.hasAllOrgPerm()) {
            filter.and(new QFilter("id", "in", result.getHasPermOrgs()));
        }
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", filter.toArray())) {
            orgIds.add(org.getLong("id"));
        }
        return orgIds;
    }
}
