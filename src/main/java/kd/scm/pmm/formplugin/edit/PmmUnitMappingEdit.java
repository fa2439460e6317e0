/*
 * Drives the edit form for one unit mapping, which pairs an e-commerce unit with a standard unit
 * for a platform. The custom parameter "pkId" decides between editing and creating throughout: it
 * preloads the record's fields, locks "ecunit", switches the permission item and skips the
 * duplicate-name check. Without it, "platformid" (an admission id) only presets the platform.
 * Before "save", saveValid may cancel the operation; after a successful form save, saveUnitMapping
 * writes the record through its own "save" operation on pmm_unitmapping.
 */
package kd.scm.pmm.formplugin.edit;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.common.util.ExceptionUtil;

public class PmmUnitMappingEdit extends AbstractFormPlugin {

    /**
     * Records failed writes from saveUnitMapping.
     */
    private static final Log log = LogFactory.getLog(PmmUnitMappingEdit.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //初始化数据
        initData();
    }

    //初始化数据
    private void initData() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object pkId = customParams.get("pkId");
        //修改平台级的数据需要带过来
        if(null != pkId) {
            // A non-numeric "pkId" makes Long.parseLong throw NumberFormatException here.
            QFilter qFilter = new QFilter("id", QCP.equals, Long.parseLong(String.valueOf(customParams.get("pkId"))));
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("pmm_unitmapping",
                    "platform,ecunit,unit", qFilter.toArray());
            if(null != dynamicObject){
                String platform = dynamicObject.getString("platform");
                String ecunit = dynamicObject.getString("ecunit");
                this.getModel().setValue("platform", platform);
                this.getModel().setValue("ecunit", ecunit);
                // The standard unit is set by its id read as a long, not as the loaded object.
                this.getModel().setValue("unit", dynamicObject.getLong("unit"));
            }
        }else{
            if(null != customParams.get("platformid")) {
                // Only the admission's platform value is copied; e-commerce and standard units
                // stay empty for the user.
                QFilter qFilter = new QFilter("id", QCP.equals, Long.parseLong(String.valueOf(customParams.get("platformid"))));
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("pmm_ecadmit",
                        "platform", qFilter.toArray());
                if(null != dynamicObject){
                    String platform = dynamicObject.getString("platform");
                    this.getModel().setValue("platform", platform);
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Assumes the event source is an AbstractOperate; any other source fails the cast.
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        if(key.equalsIgnoreCase("save")){
            //保存前校验
            saveValid(args);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        //修改
        if(null != customParams.get("pkId")) {
            // Locking the e-commerce unit in edit mode is what lets saveValid run the
            // duplicate-name check only for new records.
            this.getView().setEnable(false, "ecunit");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // The record is written by saveUnitMapping through its own "save" operation, and then the
        // form closes. When that save fails, its errors are shown and the form stays open.
        if ("save".equals(operateKey)) {
            //保存计量单位提交数据
            if (saveUnitMapping()) {
                getView().close();
            }
        }
    }

    //保存计量单位提交数据
    private boolean saveUnitMapping() {
        DynamicObject unitMappingInfo = null;
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object pkId = customParams.get("pkId");
        if(null != pkId) {
            // In edit mode the stored record is loaded and overwritten, so fields not set below
            // keep their stored values.
            unitMappingInfo = BusinessDataServiceHelper.loadSingle(pkId,"pmm_unitmapping");
        }else{
            unitMappingInfo = ORM.create().newDynamicObject("pmm_unitmapping");
        }
        // With no object to write, nothing is saved and true is returned, so the form still
        // closes.
        if(null == unitMappingInfo){
            return true;
        }
        unitMappingInfo.set("ecunit", getModel().getValue("ecunit"));
        unitMappingInfo.set("unit", getModel().getValue("unit"));
        unitMappingInfo.set("platform", getModel().getValue("platform"));
        // The mapping's name always mirrors its e-commerce unit.
        unitMappingInfo.set("name", getModel().getValue("ecunit"));
        // Every save, including edits, marks the mapping as mapped, enabled and status "C". A new
        // mapping gets the current user as creator.
        unitMappingInfo.set("mappingresult", "1");
        if(null == pkId) {
            unitMappingInfo.set("creator", RequestContext.get().getCurrUserId());
        }
        unitMappingInfo.set("enable", "1");
        unitMappingInfo.set("status", "C");
        OperateOption option = OperateOption.create();
        // Both option variables are passed as the strings "true" and "false" to the save
        // operation.
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("isStrict", String.valueOf(false));
        final OperationResult saveResult = OperationServiceHelper.executeOperate("save", "pmm_unitmapping",
                new DynamicObject[] {unitMappingInfo}, option);
        if (!saveResult.isSuccess()) {
            log.error("@@@pmm_unitmapping_save"
                            + ExceptionUtil.getErrorInfoDetails(saveResult.getAllErrorOrValidateInfo()));
            // The same error detail is both logged and shown, and the false result keeps the form
            // open.
            this.getView().showErrorNotification(ExceptionUtil.getErrorInfoDetails(saveResult.getAllErrorOrValidateInfo()));
        }
        return saveResult.isSuccess();
    }

    //保存前校验权限及必填项
    private void saveValid(BeforeDoOperationEventArgs args) {
        // Superusers skip the permission check entirely and go straight to field validation.
        boolean superUser = PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId());
        if (!superUser) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // A new record is checked against one permission item and an edit against another; the
            // message below is chosen by the same "pkId" test.
            String permissionItems = "47156aff000000ac";
            if(null != customParams.get("pkId")) {
                permissionItems = "4715a0df000000ac";
            }
            HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                    null, null, "pmm_unitmapping", permissionItems);
            List<Long> permOrgs = hasPermOrgResult.getHasPermOrgs();
            // An empty list of permitted organizations means the user may not add or edit in any
            // organization, so the save is cancelled.
            if (permOrgs.size() == 0) {
                String msg = ResManager.loadKDString("无“计量单位映射”的“新增”权限，请联系管理员。",
                        "PmmUnitMappingEdit_3","scm-pmm-formplugin",new Object[] {});
                if(null != customParams.get("pkId")) {
                    msg = ResManager.loadKDString("无“计量单位映射”的“修改”权限，请联系管理员。",
                            "PmmUnitMappingEdit_4","scm-pmm-formplugin",new Object[] {});
                }
                this.getView().showErrorNotification(msg);
                args.setCancel(true);
                return;
            }
        }
        Object ecunit = this.getModel().getValue("ecunit");
        Object unit = this.getModel().getValue("unit");
        // Checks run in order: e-commerce unit first, then standard unit, then duplicates; blank
        // or whitespace-only text counts as empty, and only the first failure is reported.
        if (!ObjectUtils.isEmpty(ecunit) && !StringUtils.isEmpty(String.valueOf(ecunit).trim())) {
            if (!ObjectUtils.isEmpty(unit) && !StringUtils.isEmpty(String.valueOf(unit).trim())) {
                //新增时校验名称
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                if(null == customParams.get("pkId")) {
                    QFilter qFilter = new QFilter("ecunit", QCP.equals, ecunit);
                    qFilter.and(new QFilter("platform", QCP.equals, this.getModel().getValue("platform")));
                    // A duplicate means another mapping with the same e-commerce unit text on the
                    // same platform.
                    boolean exists = QueryServiceHelper.exists("pmm_unitmapping", qFilter.toArray());
                    if(exists) {//相同的电商平台已存在名称为XXX的计量单位，请录入其他名称。
                        // The platform name for the message comes from the "platformid" parameter,
                        // or without it from the admission of the form's platform.
                        QFilter ecqFilter = null == customParams.get("platformid")
                                ? new QFilter("platform", QCP.equals, this.getModel().getValue("platform"))
                                : new QFilter("id", QCP.equals, Long.parseLong(String.valueOf(customParams.get("platformid"))));
                        DynamicObject dynamicObject = QueryServiceHelper.queryOne("pmm_ecadmit",
                                "name", ecqFilter.toArray());
                        // The admission's name fills the first placeholder of the message and the
                        // entered unit text the second.
                        String ecname = dynamicObject.getString("name");
                        String msg = ResManager.loadKDString("电商平台：{0}，已存在名称为“{1}”的计量单位，请录入其他名称。",
                                "PmmUnitMappingEdit_2","scm-pmm-formplugin",new Object[] {ecname, ecunit});
                        this.getView().showErrorNotification(msg);
                        args.setCancel(true);
                    }
                }
                // Both fields are filled, so the save proceeds unless the duplicate check above
                // cancelled it.
                return;
            }
            // Reached only when the e-commerce unit is filled but the standard unit is empty.
            String msg = ResManager.loadKDString("标准计量单位不能为空。", "PmmUnitMappingEdit_1", "scm-pmm-formplugin", new Object[] {});
            this.getView().showErrorNotification(msg);
            args.setCancel(true);
            return;
        }
        String msg = ResManager.loadKDString("电商计量单位不能为空。", "PmmUnitMappingEdit_0", "scm-pmm-formplugin", new Object[] {});
        this.getView().showErrorNotification(msg);
        args.setCancel(true);
    }

}
