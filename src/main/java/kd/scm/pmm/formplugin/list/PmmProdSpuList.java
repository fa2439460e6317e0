/*
 * Runs the SPU list beside a goods-class tree: opening is cancelled without the license group,
 * rows are limited by status and origin, and the organization pickers are narrowed to
 * organizations the user has permission for. The tree root is loaded from the database, and tree
 * nodes are filtered to enabled classes of one standard. "new" is allowed only on a level-3 class.
 * "submit" and "unsubmit" are cancelled on the platform and done here through
 * PmmSpuValidatorServiceImpl. "confirm" first runs checkBeforeAudit, which writes the page-cache
 * keys "selectspu" and "entryIds"; auditResult reads them to open the audit dialog, and closing
 * that dialog refreshes the list.
 */
package kd.scm.pmm.formplugin.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.common.parent.TreeListBuildTreePlugin;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.StringConversionUtil;
import kd.scm.pmm.business.service.IPmmSpuValidatorService;
import kd.scm.pmm.business.service.impl.PmmSpuValidatorServiceImpl;

/**
 * @description: SPU管理列表插件
 */
public class PmmProdSpuList extends TreeListBuildTreePlugin {
    // 分类树根节点id
    private static final String FINALROOTID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    /**
     * Checks the license group before the form is built; without it, opening is cancelled and the
     * check result's message and cancel form parameter are passed to the platform to show instead.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup("PRO_PMAL");
        if (!checkResult.getHasLicense()) {
            e.setCancel(true);
            e.setCancelMessage(checkResult.getMsg());
            e.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        // Adds a status-and-origin condition to the filters the base class already set, so it
        // narrows the list rather than replacing those filters.
        QFilter supQFilter = new QFilter("status", QCP.not_equals, "A");
        supQFilter.and(new QFilter("origin", QCP.equals, "1"));// 创建方：供应商方
        supQFilter.or(new QFilter("origin", QCP.equals, "2"));// 创建方：采购方
        qFilters.add(supQFilter);
    }

    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        // The new, edit and delete tree buttons are hidden again after the base toolbar setup,
        // because that setup runs after this plugin's own initialization.
        hideTreeButton();
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // Only the organization picker in the filter container is narrowed; when the user has
        // permission over all organizations no filter is added and every organization stays
        // selectable.
        if ("orgfield.id".equals(fieldName)) {
            // 当前用户id
            Long userId = RequestContext.get().getCurrUserId();
            // 按当前用户的有权组织过滤
            HasPermDimObjResult hasPermDimObjResult = PermissionServiceHelper.getHasPermDimObjs(userId, "/FQ504NB63AY", "pmm_spu", "47150e89000000ac");
            if (!hasPermDimObjResult.hasAllDimObjPerm()) {
                args.getQfilters().add(new QFilter("id", QCP.in, hasPermDimObjResult.getHasPermDimObjs()));
            }
        }
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        // Same permission narrowing as the filter-container picker, but for the organization
        // column filter, keyed on the number field instead of the id.
        if ("orgfield.number".equals(args.getFieldName())) {
            // 当前用户id
            Long userId = RequestContext.get().getCurrUserId();
            // 按当前用户的有权组织过滤
            HasPermDimObjResult hasPermDimObjResult = PermissionServiceHelper.getHasPermDimObjs(userId, "/FQ504NB63AY", "pmm_spu", "47150e89000000ac");
            if (!hasPermDimObjResult.hasAllDimObjPerm()) {
                args.addCustomQFilter(new QFilter("id", QCP.in, hasPermDimObjResult.getHasPermDimObjs()));
            }
        }
    }

    /**
     * The root node is fetched before the check, but it only replaces the model root when there is
     * none or the current root is the default node whose text matches the localized "全部" string.
     */
    public void initializeTree(EventObject e) {
        // 根节点从数据库中获取
        TreeNode rootNode = getCloudData("944841720602823680");
        // 获取树模型
        ITreeModel treeModel = getTreeModel();
        // 获取树控件
        TreeView treeView = (TreeView) this.getView().getControl("treeview");
        // 根节点为空或为默认的"全部"节点时替换
        if (null  == treeModel.getRoot() || treeModel.getRoot().getText().equals(ResManager.loadKDString("全部","PmmProdSpuList_0","scm-pmm-formplugin"))) {
            treeModel.setRoot(rootNode);
            treeView.addNode(rootNode);
        }
        hideTreeButton();
    }

    /**
     * The buttons are hidden by key on the whole view, so any control with these keys elsewhere on
     * the list form is hidden as well.
     */
    private void hideTreeButton() {
        IFormView treeview = this.getView();
        treeview.setVisible(Boolean.FALSE, new String[] { "btnnew" });
        treeview.setVisible(Boolean.FALSE, new String[] { "btnedit" });
        treeview.setVisible(Boolean.FALSE, new String[] { "btndel" });
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        // 清空原有过滤
        List<QFilter> filter = getTreeModel().getTreeFilter();
        // The tree filter list is cleared in place before two conditions are added. This drops
        // whatever the base class or an earlier refresh put there, so repeated refreshes do not
        // stack duplicate conditions.
        filter.clear();
        QFilter enableFilter =new QFilter("enable", QCP.equals, "1");
        QFilter sourceFilter =new QFilter("standard", QCP.equals, Long.parseLong("944841720602823680"));

        filter.add(sourceFilter);
        filter.add(enableFilter);
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // Bill status is compared as text, case-insensitively, so only the add-new path passes
        // organizations.
        String billStatus = e.getParameter().getBillStatus().toString();
        // 新增时传递默认组织
        if ("ADDNEW".equalsIgnoreCase(billStatus)) {
            // 获取当前有权组织
            Map<String, ControlFilter> filters = ((IListView) getView()).getControlFilters().getFilters();
            if (null != filters.get("orgfield.id")) {
                ControlFilter controlFilter = filters.get("orgfield.id");
                if (controlFilter != null) {
                    // Empty values are skipped and the rest are parsed as Long through their
                    // string form; for example, values 100, null and "200" give the list 100, 200.
                    // A non-numeric value makes Long.valueOf throw.
                    List<Object> values = controlFilter.getValue();
                    List<Long> newOrgIds = new ArrayList<Long>(16);
                    for (Object obj : values) {
                        if (!ObjectUtils.isEmpty(obj)) {
                            newOrgIds.add(Long.valueOf(String.valueOf(obj)));
                        }
                    }
                    // The "orgs" parameter is set only when at least one organization id remains,
                    // so the bill form receives nothing when the organization filter is empty.
                    if (newOrgIds.size() > 0) {
                        e.getParameter().setCustomParam("orgs", SerializationUtils.toJsonString(newOrgIds));
                    }
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation key is read from the operate source, which is cast to AbstractOperate, and
        // compared case-insensitively for "new".
        String key =((AbstractOperate)args.getSource()).getOperateKey();
        if (key.equalsIgnoreCase("new")) {
            // 验证是否为3级分类
            TreeView treeView = (TreeView) this.getView().getControl("treeview");
            // The focused node must be checked against null and the root id before parsing,
            // because the root id is not numeric and Long.valueOf would fail on it.
            String nodeId = treeView.getTreeState().getFocusNodeId();
            // No focused node, or the class tree root, cannot take a SPU.
            if (null == nodeId || nodeId.equals(FINALROOTID)) {
                this.getView().showTipNotification(ResManager.loadKDString("SPU只能在三级分类下创建。请先选择第3级分类，再新增SPU。", "PmmProdSpuList_1", "scm-pmm-formplugin"));
                args.setCancel(true);
                return;
            }
            // A new SPU is allowed only if a goods class with this id exists at level 3; if the
            // query is empty, the tip is shown and the operation is cancelled.
            QFilter filters = new QFilter("level", QCP.equals, Integer.parseInt("3"))
                    .and(new QFilter("id", QCP.equals, Long.valueOf(nodeId)));
            DynamicObjectCollection goodsDyoCol = QueryServiceHelper.query("mdr_goodsclass", "id", new QFilter[] { filters });
            if (CollectionUtils.isEmpty(goodsDyoCol)) {
                this.getView().showTipNotification(ResManager.loadKDString("SPU只能在三级分类下创建。请先选择第3级分类，再新增SPU。",
                        "PmmProdSpuList_1", "scm-pmm-formplugin"));
                args.setCancel(true);
                return;
            }
        }

        //提交操作
        if ("submit".equals(key)) {
            // Submit and unsubmit run in this plugin and then cancel the platform operation, so
            // the standard operation never executes for these keys.
            submitOp();
            args.setCancel(true);
        }
        //撤销操作
        if ("unsubmit".equals(key)) {
            unSubmitOp();
            args.setCancel(true);
        }
    }

    /**
     * 提交操作
     */
    private void submitOp() {
        // Maps each selected entry's primary key to its row key; the validator service uses the
        // map to report errors by row. The entry key count only sizes the map.
        ListSelectedRowCollection selectCol = ((IListView) getView()).getSelectedRows();
        Object[] entryPrimaryKeyValues = selectCol.getEntryPrimaryKeyValues();
        Object[] primaryKeyValues = selectCol.getPrimaryKeyValues();
        Map<Long, Integer> selectEntryIdAndRowIndexs = new HashMap<>(entryPrimaryKeyValues.length);
        for (ListSelectedRow listSelectedRow : selectCol) {
            selectEntryIdAndRowIndexs.put((Long) listSelectedRow.getEntryPrimaryKeyValue(), listSelectedRow.getRowKey());
        }
        QFilter qFilter = new QFilter("id", QCP.in, primaryKeyValues);
        String selectProperties = "origin,id,orgfield,enable,supplier,group,number,status,spuskumapentry.confirmstatus,spuskumapentry.entryresult,spuskumapentry.note,spuskumapentry.seq,spuskumapentry.goods,baseattributeentry.prodattributevalue,saleattributeentry,saleattributeentry.seq,saleatrvalueentry.saleprodattributevalue,spuatrdetailentry.saleprodattributevalueid";
        // Loads the selected SPU headers, with the entries and attributes named above, by header
        // id, so each header appears once even if several of its entries were selected.
        DynamicObject[] spus = BusinessDataServiceHelper.load("ent_spu", selectProperties, qFilter.toArray());
        IPmmSpuValidatorService entSpuValidatorService = new PmmSpuValidatorServiceImpl();
        // The service gets the loaded objects and returns a result map; "successNum" from it
        // decides the save. The whole loaded array is then saved, so whatever the service changed
        // on these objects is what is persisted.
        Map<String, Object> res = entSpuValidatorService.submitHandleAndValid(spus, selectEntryIdAndRowIndexs);

        // 处理显示信息
        entSpuValidatorService.submitMessageShow(res, getView(), selectEntryIdAndRowIndexs);

        int successNum = (int) res.get("successNum");
        if (successNum > 0) {
            // The save runs only if at least one record succeeded; the list is refreshed either
            // way, so the grid reflects the new state.
            SaveServiceHelper.save(spus);
        }
        ((IListView) getView()).refresh();
    }

    /**
     * 撤销操作
     */
    private void unSubmitOp() {
        // Same selection-to-row mapping as submit, with fewer properties loaded because the
        // unsubmit check needs only status, origin and entry confirmation fields.
        ListSelectedRowCollection selectCol = ((IListView) getView()).getSelectedRows();
        Object[] entryPrimaryKeyValues = selectCol.getEntryPrimaryKeyValues();
        Object[] primaryKeyValues = selectCol.getPrimaryKeyValues();
        Map<Long, Integer> selectEntryIdAndRowIndexs = new HashMap<>(entryPrimaryKeyValues.length);
        for (ListSelectedRow listSelectedRow : selectCol) {
            selectEntryIdAndRowIndexs.put((Long) listSelectedRow.getEntryPrimaryKeyValue(), listSelectedRow.getRowKey());
        }
        QFilter qFilter = new QFilter("id", QCP.in, primaryKeyValues);
        String selectProperties = "origin,id,number,status,enable,spuskumapentry.confirmstatus,spuskumapentry.entryresult";
        DynamicObject[] spus = BusinessDataServiceHelper.load("ent_spu", selectProperties, qFilter.toArray());
        IPmmSpuValidatorService entSpuValidatorService = new PmmSpuValidatorServiceImpl();
        Map<String, Object> res = entSpuValidatorService.unSubmitHandleAndValid(spus, selectEntryIdAndRowIndexs);

        // 处理显示信息
        entSpuValidatorService.unSubmitMessageShow(res, getView(), selectEntryIdAndRowIndexs);

        int successNum = (int) res.get("successNum");
        int failNum = (int) res.get("failNum");
        // Both branches save the whole array, so the save happens whenever successNum is positive,
        // whatever failNum is.
        if  (successNum > 0 && failNum == 0) {
            SaveServiceHelper.save(spus);
        } else if (successNum > 0 && failNum > 0) {
            // 如果存在成功的和失败的 成功的单据也保存
            SaveServiceHelper.save(spus);
        }
        ((IListView) getView()).refresh();
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String itemKey = args.getOperateKey();
        // Only "confirm" is handled. When checkBeforeAudit returns true, the dialog opens here.
        // When it returns false, it has already shown a failure message or a confirm box, and the
        // confirm box can reach auditResult through confirmCallBack.
        switch (itemKey) {
            case "confirm":
                if (checkBeforeAudit()) {
                    auditResult();
                }
                break;
            default:
                break;
        }
    }

    private void auditResult() {
        // Reads the header ids and entry ids that checkBeforeAudit cached, so that method must run
        // first in the same page.
        List<String> idList = StringConversionUtil.conversion(getPageCache().get("selectspu"));
        List<String> entryIds = StringConversionUtil.conversion(getPageCache().get("entryIds"));
        // The audit dialog opens only when at least one entry passed validation. The ids are
        // passed as comma-joined strings, and "confirmActionId" links the dialog's close to
        // closedCallBack.
        if (entryIds.size() > 0) {
            Map<String, Object> paramMap = new HashMap<>();
            // id,以逗号分隔
            paramMap.put("ids", String.join(",", idList));
            paramMap.put("entryIds", String.join(",", entryIds));
            this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam("pmm_spuauditcfm", paramMap
                    , new CloseCallBack(this.getPluginName(), "confirmActionId"), ShowType.Modal));
        }
    }

    private boolean checkBeforeAudit() {
        IListView listview = (IListView) getView();
        StringBuilder sb = new StringBuilder();
        ListSelectedRowCollection selectCols = listview.getSelectedRows();
        // Returns false without a message when nothing is selected, so "confirm" then does
        // nothing.
        if (selectCols.size() == 0) {
            return false;
        }
        Set<String> idList = new HashSet<>(selectCols.size());
        Set<Long> ids = new HashSet<>(selectCols.size());
        // Header ids are kept as strings for the page cache and as Long values for the query
        // filter below.
        for (Object id : selectCols.getPrimaryKeyValues()) {
            idList.add(id.toString());
            ids.add(Long.parseLong(String.valueOf(id)));
        }

        Object[] entryPrimaryKeyValues = selectCols.getEntryPrimaryKeyValues();
        Map<Long, Integer> selectEntryIdAndRowIndexs = new HashMap<>(entryPrimaryKeyValues.length);
        for (ListSelectedRow listSelectedRow : selectCols) {
            selectEntryIdAndRowIndexs.put((Long) listSelectedRow.getEntryPrimaryKeyValue(), listSelectedRow.getRowKey());
        }

        Set<String> entryIds = Arrays.stream(entryPrimaryKeyValues).map(String::valueOf).collect(Collectors.toSet());
        List<String> validEntryIds = new ArrayList<>(entryIds.size());
        Set<String> removeList = new HashSet<>();
        // The query matches the selected entry ids or the selected header ids and returns one row
        // per header-entry pair, with the entry id and confirm status under the aliases "entryid"
        // and "confirmstatus".
        QFilter filter = new QFilter("spuskumapentry.id", QCP.in, entryPrimaryKeyValues);
        filter.or(new QFilter("id", QCP.in, ids));
        QFilter[] filters = new QFilter[]{filter};
        String selectPropertes = "origin,id,number,enable,status,spuskumapentry.id entryid,spuskumapentry.confirmstatus confirmstatus";
        // 查询选中的数据
        DynamicObjectCollection objs = QueryServiceHelper.query("pmm_spu", selectPropertes, filters);
        for (DynamicObject obj : objs) {
            // Rows whose entry was not selected are skipped, so only the chosen entries of a
            // header are judged.
            if (null == selectEntryIdAndRowIndexs.get(obj.getLong("entryid"))) {
                continue;
            }
            // 判断是否已经添加到removeList当中，避免重复添加
            if (removeList.contains(obj.getString("id"))) {
                continue;
            }
            // 判断是否可以审核
            if ("2".equals(obj.getString("origin"))) {
                sb.append(ResManager.loadKDString("{0}：发起方为采购方，无需审核。", "PmmProdSpuList_10", "scm-pmm-formplugin",
                        new Object[]{obj.getString("number")})).append("\n");
                removeList.add(obj.getString("id"));
                continue;
            }

            // 判断状态
            String status = obj.getString("status");
            if (!"B".equals(status)) {
                sb.append(String.format(ResManager.loadKDString("%s：单据不是已提交的状态，不能审批。",
                        "PmmProdSpuList_9", "scm-pmm-formplugin"), obj.getString("number"))).append("\n");
                removeList.add(obj.getString("id"));
                continue;
            }
            // 判断是否有效
            if ("0".equals(obj.getString("enable"))) {
                sb.append(ResManager.loadKDString("{0}：单据不是可用的状态，不能审批。",
                        "PmmProdSpuList_7", "scm-pmm-formplugin", new Object[]{obj.getString("number")})).append("\n");
                removeList.add(obj.getString("id"));
                continue;
            }

            // 获取分录中选中的数据的明细数据
            if  (null != selectEntryIdAndRowIndexs.get(obj.getLong("entryid"))) {
                if ("A".equals(obj.getString("confirmstatus"))) {
                    validEntryIds.add(obj.getString("entryid"));
                } else {
                    sb.append(ResManager.loadKDString("{0}：第{1}行分录确认状态不是待确认，不能审批。", "PmmProdSpuList_5", "scm-pmm-formplugin",
                            new Object[]{obj.getString("number"), selectEntryIdAndRowIndexs.get(obj.getLong("entryid")) + 1})).append("\n");
                }
            }
        }
        // The cache is written before any return, so confirmCallBack can call auditResult later
        // and find the filtered ids.
        idList.removeAll(removeList);
        IPageCache cache = getPageCache();
        cache.put("selectspu", String.join(",", idList));
        cache.put("entryIds", String.join(",", validEntryIds));
        // When there are messages and no valid entry, a failure message is shown and nothing is
        // cached for the dialog to use.
        if (sb.length() > 0 && validEntryIds.size() == 0) {
            getView().showMessage(ResManager.loadKDString("审核失败", "PmmProdSpuList_2", "scm-pmm-formplugin"),
                    String.valueOf(sb), MessageTypes.Default);
            return false;
        }

        // With some valid entries and some messages, the user confirms before going on. The total
        // is the kept plus removed headers; for example, 5 headers with 2 rejected show 5 selected
        // and 3 approvable.
        if (sb.length() > 0) {
            getView().showConfirm(ResManager.loadKDString("已选择{0}条，可审批{1}条，是否继续？", "PmmProdSpuList_3", "scm-pmm-formplugin",
                                    new Object[]{(idList.size() + removeList.size()), (idList.size())}), String.valueOf(sb), MessageBoxOptions.OKCancel,
                            ConfirmTypes.Default, new ConfirmCallBackListener("auditCfm"));
            return false;
        }
        // True only when no message was produced, and then the caller opens the audit dialog
        // directly.
        return true;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only the "auditCfm" box raised by checkBeforeAudit is handled here; the dialog opens
        // only when the result equals Yes.
        if ("auditCfm".equals(callBackId) && messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
            auditResult();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Closing the audit dialog runs the refresh operation, so the list shows the audit
        // outcome.
        if (closedCallBackEvent.getActionId().equals("confirmActionId")) {
            this.getView().invokeOperation("refresh");
        }
    }

}
