/*
 * Form plugin for giving several unit-mapping records one standard unit at once. Before save, it
 * checks the user's batch-maintenance permission and that a unit is chosen, and cancels the save
 * if either fails. After save, it loads the mapping records whose ids came in the form's custom
 * parameter, writes the unit, modifier, modify time and mapping result, saves them through the
 * pmm_unitmapping save operation, and closes the form.
 */
package kd.scm.pmm.formplugin.edit;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.common.util.ExceptionUtil;

public class PmmBatchUnitMapppingEdit extends AbstractFormPlugin {

    /**
     * 批量维护
     */
    private static final String BATCHSETTINGPERMITEMID = "49VAD8UTS99B";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final String key = ((AbstractOperate) args.getSource()).getOperateKey();
        if (key.equalsIgnoreCase("save")) {
            // 保存校验
            saveValid(args);
        }
    }

    /**
     * Super users skip the org lookup. Other users need at least one permitted org, and if they
     * have none the method returns after cancelling, so the unit check and its message are not
     * also shown.
     */
    private void saveValid(BeforeDoOperationEventArgs args) {
        // 检查当前用户是否是超级管理员，是的话允许批量维护
        boolean superUser = PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId());
        if (!superUser) {
            HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(
                    RequestContext.get().getCurrUserId(), null, null, "pmm_unitmapping", BATCHSETTINGPERMITEMID);
            List<Long> permOrgs = hasPermOrgResult.getHasPermOrgs();
            if (permOrgs.size() == 0) {
                String msg = ResManager.loadKDString("无“计量单位映射”的“批量维护”权限，请联系管理员。", "PmmBatchUnitMapppingEdit_1",
                        "scm-pmm-formplugin", new Object[] {});
                getView().showErrorNotification(msg);
                args.setCancel(true);
                return;
            }
        }

        // 单位校验
        Object unit = getModel().getValue("unit");
        // Both null and blank text count as empty; for example, a unit value of "  " trims to
        // empty and cancels the save.
        if (ObjectUtils.isEmpty(unit) || StringUtils.isEmpty(String.valueOf(unit).trim())) {
            String msg = ResManager.loadKDString("标准计量单位不能为空。", "PmmBatchUnitMapppingEdit_0", "scm-pmm-formplugin",
                    new Object[] {});
            getView().showErrorNotification(msg);
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("save".equals(operateKey)) {
            saveUnitMapping();
        }
    }

    /**
     * 设置批量维护的单位映射关系记录
     */
    private void saveUnitMapping() {
        // The parameter is parsed as a JSON array of id strings. For example,
        // ["1001","1002","1001"] becomes the set {1001, 1002}, so duplicates collapse, and a
        // non-numeric entry makes parseLong throw.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (null != customParams.get("unitmappingids")) {
            Object unitmappingids = customParams.get("unitmappingids");
            List<String> mappingIds = SerializationUtils.fromJsonString(String.valueOf(unitmappingids), List.class);
            Set<Long> ids = new HashSet<Long>(16);
            for (String mappingid : mappingIds) {
                ids.add(Long.parseLong(mappingid));
            }
            if (ids.size() > 0) {
                Date now = TimeServiceHelper.now();
                QFilter qFilter = new QFilter("id", "in", ids);
                DynamicObject[] pmmUnitMappings = BusinessDataServiceHelper.load("pmm_unitmapping",
                        "platform,ecunit,unit,modifier,modifytime,mappingresult", qFilter.toArray());
                for (DynamicObject info : pmmUnitMappings) {
                    // The unit comes from this form's own model, so every loaded record gets the
                    // same unit.
                    info.set("unit", getModel().getValue("unit"));
                    info.set("modifier", RequestContext.get().getCurrUserId());
                    info.set("modifytime", now);
                    info.set("mappingresult", "1");
                }
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", String.valueOf(true));
                option.setVariableValue("isStrict", String.valueOf(false));
                OperationResult saveResult = OperationServiceHelper.executeOperate("save", "pmm_unitmapping",
                        pmmUnitMappings, option);
                // On failure, all error and validation messages are shown and the method returns
                // before close, so the form stays open.
                if (!saveResult.isSuccess()) {
                    this.getView().showErrorNotification(ExceptionUtil.getErrorInfoDetails(saveResult.getAllErrorOrValidateInfo()));
                    return;
                }
            }
            // Closes whenever the parameter is present and the save went through, even if no ids
            // were parsed. Without the parameter the form stays open.
            this.getView().close();
        }
    }
}
