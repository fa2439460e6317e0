package kd.scm.pmm.formplugin.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Upgrades the material mapping of mall goods: a goods that still names its material itself and has
 * no goods-material mapping (pmm_prodmatmapping) gets one, with that material, and is linked to it.
 */
public class PmmEcGoodsMappingUpgradeTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        QFilter filter = new QFilter("material", "is not null", null).and("prodmatmapping", "is null", null);
        for (DynamicObject goods : BusinessDataServiceHelper.load("pmm_mallgoods", "id,source,material,prodmatmapping", filter.toArray())) {
            DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject("pmm_prodmatmapping");
            mapping.set("goods", goods);
            mapping.set("source", goods.getString("source"));
            mapping.getDynamicObjectCollection("entryentity").addNew().set("material", goods.getDynamicObject("material"));
            SaveServiceHelper.save(new DynamicObject[]{mapping});
            goods.set("prodmatmapping", mapping);
            SaveServiceHelper.save(new DynamicObject[]{goods});
        }
    }
}
