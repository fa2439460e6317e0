package kd.scm.common.helper.apiconnector.api.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Helpers of the e-commerce platform connection.
 */
public class EcApiUtil {

    /**
     * The platform (source) whose admission uses the goods class standard with this id; an empty
     * text when no admission does.
     */
    public static String getSource(String standardId) {
        DynamicObject admission = QueryServiceHelper.queryOne("pmm_ecadmit", "platform",
                new QFilter("standard", "=", Long.parseLong(standardId)).toArray());
        return admission == null ? "" : admission.getString("platform");
    }
}
