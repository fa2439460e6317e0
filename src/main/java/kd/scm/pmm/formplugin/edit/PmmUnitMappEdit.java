/*
 * Checks each imported row's "platform" value against the platform admissions (pmm_ecadmit) that
 * are enabled, have open status "2" and belong to the current tenant, and cancels that row's
 * import when none matches. beforeImportData builds a platform-to-name map through getStandardMap
 * and getStandardDyos on every row, so admissions are read fresh each time.
 */
package kd.scm.pmm.formplugin.edit;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;

public class PmmUnitMappEdit extends AbstractFormPlugin{
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        Map<String, String> standardMap = getStandardMap();
        Object platform = e.getSourceData().get("platform");
        // A missing platform is looked up as the text "null", which no admission platform is
        // expected to equal, so such a row is cancelled as well.
        if(null == standardMap.get(String.valueOf(platform))){
            String name = EcPlatformEnum.fromVal(String.valueOf(platform)).getName();
            String msg = ResManager.loadKDString("引入失败：电商平台：{0}，不存在，不允许引入。","PmmUnitMappEdit_0","scm-pmm-formplugin",new Object[]{name});
            e.setCancel(true);
            e.setCancelMessage(msg);
            // Besides cancelling with the message, this stops the after-import event from firing
            // for the rejected row.
            e.setFireAfterImportData(false);
        }
    }

    private Map<String, String> getStandardMap() {
        Map<String, String> standardMap = new HashMap<>(16);
        DynamicObjectCollection standardDyos = getStandardDyos();
        for(DynamicObject row : standardDyos){
            // When several admissions share one platform, the last row read sets the name; only
            // the key's presence matters to the caller.
            standardMap.put(row.getString("platform") ,row.getString("name") );
        }
        return standardMap;
    }

    private DynamicObjectCollection getStandardDyos() {
        // Only enabled admissions with open status "2" in the caller's tenant count.
        QFilter qFilter = new QFilter("enable", QCP.equals, Boolean.TRUE);
        qFilter = qFilter.and(new QFilter("openstatus", QCP.equals, "2")).and(
                new QFilter("tenantid", QCP.equals, RequestContext.getOrCreate().getTenantId()));
        return QueryServiceHelper.query("pmm_ecadmit", "id,number,name,platform,standard.id,standard.number,standard.name",
                new QFilter[] {qFilter}, "platform desc");
    }
}
