/*
 * Drives the mall goods list, where toolbar items and list operations start a mapping-upgrade job,
 * delete downloaded goods, run platform-level maintenance, open an external search, edit a
 * goods-to-material mapping and add goods to a purchase package. The current platform, derived
 * from the cmbstandardlst field, is passed to several of these actions. Dialog results return
 * through closedCallBack and confirmCallBack. The package flow parks its org and goods ids in the
 * page cache between checkAddtopackege and addPackege, so a confirmation can sit between them.
 * Editing an existing material mapping takes a mutex lock, which is released when that form
 * closes.
 */
package kd.scm.pmm.formplugin.list;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.common.helper.apiconnector.api.util.EcApiUtil;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.MutexUtil;
import kd.scm.pmm.common.util.PmmMallGoodsUtil;

/**
 * 商城商品
 */
public class PmmMallGoodsList extends AbstractListPlugin {

    /**
     * This callback id is shared by externalSearch and closedCallBack to recognise the closing of
     * the search parameter dialog.
     */
    private static final String EC_SEARCH = "ec_search";

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("mappingupgrade".equals(evt.getItemKey())) {
            // The mapping upgrade runs as a realtime job executed by the named task class in the
            // form's service app, with an empty parameter map and a random id per click.
            // setCanBackground(false) keeps the progress form from being sent to the background.
            JobInfo jobInfo = new JobInfo();
            String routeAppId = getView().getFormShowParameter().getServiceAppId();
            jobInfo.setAppId(routeAppId);

            jobInfo.setJobType(JobType.REALTIME);
            jobInfo.setName(ResManager.loadKDString("数据升级中", "PmmOperateruleList_0", "scm-pmm-formplugin", new Object[0]));
            jobInfo.setId(UUID.randomUUID().toString());
            jobInfo.setTaskClassname("kd.scm.pmm.formplugin.task.PmmEcGoodsMappingUpgradeTask");

            Map<String, Object> params = new HashMap<>();
            jobInfo.setParams(params);

            CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");

            JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
            clientJobInfo.setCloseCallBack(closeCallBack);

            clientJobInfo.setCanBackground(false);

            JobForm.dispatch(clientJobInfo, this.getView());

        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String platform = this.getPlatform();
        // The cached pmm_ecadmit record for the current platform with openstatus 2 drives the
        // external search button. When no record matches, the button keeps its current visibility.
        DynamicObject ecAdminDyn = BusinessDataServiceHelper.loadSingleFromCache("pmm_ecadmit",  new QFilter[]{new QFilter("platform", "=", platform).and("openstatus", "=", "2")});
        if(ecAdminDyn!= null){
            this.getView().setVisible(ecAdminDyn.getBoolean("external_search"), "bar_external_search");
        }
        if (!MalOrderUtil.getDefaultMalVersion()) {
            getView().setVisible(false, "btn_addtopackege");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        if ("setmaterialmapping".equals(key)) {
            IListView listview = (IListView) this.getView();
            final ListSelectedRowCollection selectCol = listview.getSelectedRows();
            // 支持主数据映射，选中一个生成主数据映射页面，若选择多个提示
            if(selectCol.getPrimaryKeyValues().length >1){
                listview.showTipNotification(ResManager.loadKDString("仅支持对单个商品设置物料对应关系。", "GoodsManageList_23", "scm-pmm-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("del_download".equals(operateKey)) {
            BillList billList = getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // An empty selection still calls the helper, with an empty id list, and the helper
            // decides what that means for the platform. The list is refreshed afterwards in both
            // cases.
            if(selectedRows.isEmpty()){
                PmmMallGoodsUtil.delDownloadGoods(new ArrayList<>(), this.getPlatform());
            }
            else {
                Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                PmmMallGoodsUtil.delDownloadGoods(Arrays.asList(primaryKeyValues), this.getPlatform());
            }

            this.getView().invokeOperation("refresh");
        }else if ("update_ec_isc_schema".equals(operateKey)) {
            PmmMallGoodsUtil.updateEcIscSchema(this.getPlatform());
        } else if ("clean_duplicate_items".equals(operateKey)) {
            PmmMallGoodsUtil.cleanDuplicateItems(this.getPlatform());
        } else if("external_search".equals(operateKey)){
            externalSearch();
        } else if ("addtopackege".equals(operateKey)) {
            // Only this branch checks the operation result; the other operation keys act whether
            // or not the operation succeeded.
            OperationResult result = afterDoOperationEventArgs.getOperationResult();
            if (null == result || !result.isSuccess()) {
                return;
            }
            checkAddtopackege(afterDoOperationEventArgs);

        }
        // This check is separate from the chain above and opens the mapping form for the selected
        // goods.
        if("setmaterialmapping".equals(operateKey)){
            showMaterialMapping();
        }

    }
    private void showMaterialMapping() {
        HashMap<String, Object> customParams = new HashMap<>();
        customParams.put("openStyle", "setmaterialmapping");
        IListView listview = (IListView) this.getView();
        final ListSelectedRowCollection selectCol = listview.getSelectedRows();
        customParams.put("selectType", "ecgoods");
        // Only the first selected row is used; beforeDoOperation cancels the operation when more
        // than one row is selected.
        QFilter qFilter = new QFilter("id", "=", selectCol.get(0).getPrimaryKeyValue());
        DynamicObject ecGoods = QueryServiceHelper.queryOne("pmm_mallgoods", "id,source,prodmatmapping", qFilter.toArray());
        BillShowParameter param = new BillShowParameter();
        param.setStatus(OperationStatus.ADDNEW);//默认新增态
        //获取映射主表的pkid，如果存在则编辑态打开
        if(null != ecGoods){
            customParams.put("source", ecGoods.getString("source"));
            long prodMappingId = ecGoods.getLong("prodmatmapping");
            // A non-zero prodmatmapping opens the existing mapping in edit status. This happens
            // only after a mutex on this goods id for setmaterialmapping is acquired; if another
            // user holds it, a KDBizException aborts before the form opens. When there is no goods
            // row or the mapping id is zero, the form stays in add-new status.
            if (0 != prodMappingId) {
                boolean request = MutexUtil.request(ecGoods.getString("id"), "pmm_mallgoods", "setmaterialmapping");
                if (!request) {
                    throw new KDBizException(ResManager.loadKDString("打开商品对应表失败，其他用户正在编辑。", "GoodsManageList_26", "scm-pmm-formplugin", new Object[0]));
                }
                param.setStatus(OperationStatus.EDIT);
                param.setPkId(prodMappingId);
            }

        }
        customParams.put("id", selectCol.get(0).getPrimaryKeyValue().toString());
        param.setFormId("pmm_prodmatmapping");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParams(customParams);
        // The setmaterialmapping callback lets closedCallBack release the mutex and refresh the
        // list once the modal closes.
        param.setCloseCallBack(new CloseCallBack(this, "setmaterialmapping"));
        getView().showForm(param);
    }

    private void externalSearch(){
        // The search parameter page of the mal app opens modally with the platform passed as
        // sources. Its returned data is handled in closedCallBack under EC_SEARCH.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("mal_search_parampage");
        fsp.setAppId("mal");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, EC_SEARCH));
        Map<String,Object> params = new HashMap<>();
        params.put("sources",this.getPlatform());
        fsp.setCustomParam("malSearchParam",params);
        this.getView().showForm(fsp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if(EC_SEARCH.equals(closedCallBackEvent.getActionId())) {
            Object returnData = closedCallBackEvent.getReturnData();
            // An empty return opens nothing. Otherwise the returned object is serialised with
            // fastjson and handed to the search page in a new window together with the platform.
            if (!ObjectUtils.isEmpty(returnData)) {
                String malSearchStr = JSON.toJSONString(returnData);
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId("mal_ecsearch_v1");
                fsp.getOpenStyle().setShowType(ShowType.NewWindow);
                fsp.setCustomParam("param_search", malSearchStr);
                fsp.setCustomParam("ec_search_source", this.getPlatform());
                getView().showForm(fsp);
            }
        }
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "setmaterialmapping")) {
            IListView listview = (IListView) this.getView();
            final ListSelectedRowCollection selectCol = listview.getSelectedRows();
            // The lock is released by the first selected row's id, which is the key used in
            // showMaterialMapping. Release is attempted even when the form opened in add-new
            // status without a lock.
            if(selectCol.size()>0){
                MutexUtil.release(selectCol.get(0).getPrimaryKeyValue().toString(),  "pmm_mallgoods", "setmaterialmapping");
            }
            BillList billList = (BillList) this.getControl("billlistap");
            billList.refresh();
        }
    }
    private String getPlatform() {
        // An empty cmbstandardlst gives an empty platform string, and EcApiUtil.getSource is not
        // called.
        String cmbstandardlst = this.getModel().getDataEntity().getString("cmbstandardlst");
        if(ObjectUtils.isEmpty(cmbstandardlst)){
            return "";
        }
        return EcApiUtil.getSource(cmbstandardlst);
    }

    private void checkAddtopackege(AfterDoOperationEventArgs e) {
        IListView listview = (IListView) this.getView();
        Object[] selectCol = listview.getSelectedRows().getPrimaryKeyValues();
        // An empty selection returns silently, without a message.
        if (selectCol.length == 0) {
            return;
        }
        if (null != selectCol) {
            ArrayList<Long> proIds = new ArrayList<>(selectCol.length);
            for( Object s : selectCol){
                proIds.add(Long.parseLong(s.toString()));
            }
            final QFilter idFilter = new QFilter("id", "in", proIds);
            QFilter[] filters = {idFilter };
            String selectFields = "id,number,name,source,status";
            DynamicObjectCollection col = QueryServiceHelper.query("pmm_mallgoods", selectFields, filters);
            StringBuilder msg = new StringBuilder(64);
            Set<String> prodList = new HashSet<>(col.size());
            for (DynamicObject prod : col) {
                // Only status C goods are collected, as string ids. Every other row adds one
                // localized line to msg naming its number and name.
                if (!"C".equals(prod.getString("status"))) {
                    msg.append(ResManager.loadKDString("商品{0}：只有已审核的商品才允许加入采购套餐。\r\n", "PmmMallGoodsList_0", "scm-pmm-formplugin", new Object[]{prod.getString("number")+prod.getString("name")}));
                    continue;
                }else{
                    prodList.add(String.valueOf(prod.getLong("id")));
                }
            }
            String appId = AppMetadataCache.getAppInfo("pmm").getId();
            // The call asks for the orgs where the current user holds the given permission item on
            // pmm_packageselection. Without all-org permission and with an empty org list, the
            // flow stops with a tip.
            HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(UserServiceHelper.getCurrentUserId(),
                    "04",true, appId,"pmm_packageselection","47156aff000000ac");
            final List<Long> orgids = hasPermOrgResult.getHasPermOrgs();
            if(!hasPermOrgResult.hasAllOrgPerm()&&orgids.size()==0){
                getView().showTipNotification(ResManager.loadKDString("无“采购套餐”的“新增”权限，请联系管理员。","PmmMallGoodsList_2", "scm-pmm-formplugin", new Object[0]));
                return;
            }
            // With all-org permission, the org is the current org if it exists in bos_org, else
            // the first org with fispurchase 1, else 0. Without all-org permission, it is the
            // current org when permitted, else the first permitted org. For example, current org 7
            // with permitted orgs [3, 5] gives 3.
            Long org =0L;
            long curOrg = RequestContext.get().getOrgId();
            if(hasPermOrgResult.hasAllOrgPerm()){
                DynamicObject orgDyn = QueryServiceHelper.queryOne("bos_org", "id,fispurchase", new QFilter[] { new QFilter("id",  "=", curOrg) });
                if (orgDyn == null){
                    DynamicObjectCollection orgDyncol = QueryServiceHelper.query("bos_org", "id,fispurchase", new QFilter[] { new QFilter("fispurchase",  "=", "1") });
                    if (orgDyncol.size() > 0) {
                        org = orgDyncol.get(0).getLong("id");
                    }
                }else {
                    org = curOrg;
                }
            }
            else if(!orgids.contains(curOrg)){
                org =  orgids.get(0);
            }else {
                org = curOrg;
            }
            // When no goods qualified, the collected messages are shown and nothing is cached or
            // opened.
            if(prodList.size()==0 &&msg.length()>0){
                this.getView().showTipNotification(msg.toString());
                return;
            }
            // The org and goods ids go into the page cache because addPackege may run later from
            // confirmCallBack, after this method has returned.
            this.getPageCache().put("pakage_org",String.valueOf(org));
            this.getPageCache().put("pakage_prodlist", String.join(",",prodList));
            if(msg.length()>0){
                // Mixed selections ask first. For example, 5 selected with 3 approved fills %1$s
                // with 5 and %2$s with 3, and msg lists the two rejected goods. Only a Yes answer
                // continues to addPackege.
                String error = String.format(ResManager.loadKDString("已选 %1$s条数据加入采购套餐，符合条件的%2$s条，是否继续？", "PmmMallGoodsList_3", "scm-pmm-formplugin", new Object[0]),selectCol.length,prodList.size());
                this.getView().showConfirm(error, msg.toString(), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("addtopackege"));
            }else{
                addPackege();
            }
        }
    }
    private void addPackege() {
        // The cached goods ids and org are read and their keys removed before a new
        // pmm_packageselection bill opens in a main-page tab, in add-new status, with source
        // pbd_mallgoods.
        String prodliststr = this.getPageCache().get("pakage_prodlist");
        Map<String, Object> param = new HashMap<>();
        param.put("source", "pbd_mallgoods");
        param.put("allprodids",prodliststr);
        param.put("cur_org", this.getPageCache().get("pakage_org"));
        this.getPageCache().remove("pakage_org");
        this.getPageCache().remove("pakage_prodlist");
        this.getPageCache().remove("pbd_mallgoods");
        getView().showForm(BillFormUtil.assembleShowBillFormParam("pmm_packageselection" ,
                ShowType.MainNewTabPage, OperationStatus.ADDNEW, 0L, param,null));
    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Any answer other than Yes leaves the cached entries in place until the next
        // checkAddtopackege overwrites them.
        if ("addtopackege".equals(callBackId) && messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
            addPackege();
        }
    }
}
