package kd.scm.pmm.common.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.IscSchemaService;

/**
 * Maintenance of the mall goods (pmm_mallgoods) downloaded from an e-commerce platform, whose
 * source is the platform code.
 */
public class PmmMallGoodsUtil {

    /** Deletes the platform's downloaded goods with these ids, or all of them when none are given. */
    public static void delDownloadGoods(List<Object> ids, String platform) {
        QFilter filter = new QFilter("source", "=", platform);
        if (!ids.isEmpty()) {
            filter.and(new QFilter("id", "in", ids));
        }
        delete(QueryServiceHelper.query("pmm_mallgoods", "id", filter.toArray()).stream().map(r -> r.get("id")).toArray());
    }

    /** Asks the integration service to update the platform's goods schema. */
    public static void updateEcIscSchema(String platform) {
        IscSchemaService.updateEcSchema(platform);
    }

    /** Deletes the platform's goods whose number an earlier goods of the platform already has. */
    public static void cleanDuplicateItems(String platform) {
        Set<String> numbers = new HashSet<>();
        List<Object> duplicates = new ArrayList<>();
        for (DynamicObject goods : QueryServiceHelper.query("pmm_mallgoods", "id,number",
                new QFilter("source", "=", platform).toArray(), "id")) {
            if (!numbers.add(goods.getString("number"))) {
                duplicates.add(goods.get("id"));
            }
        }
        delete(duplicates.toArray());
    }

    private static void delete(Object[] ids) {
        if (ids.length > 0) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", String.valueOf(true));
            OperationServiceHelper.executeOperate("delete", "pmm_mallgoods", ids, option);
        }
    }
}
