// Stand-in of the host platform (kd.bos): numbering rules, read from bos_coderule records (an enabled
// rule for the entity, whatever the org).
package kd.bos.servicehelper.coderule;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class CodeRuleServiceHelper {

    private CodeRuleServiceHelper() {
    }

    public static CodeRuleInfo getCodeRule(String entity, DynamicObject data, String orgId) {
        DynamicObject rule = QueryServiceHelper.queryOne("bos_coderule", "id",
                new QFilter("bizobject", "=", entity).and("enable", "=", true).toArray());
        return rule == null ? null : new CodeRuleInfo();
    }
}
