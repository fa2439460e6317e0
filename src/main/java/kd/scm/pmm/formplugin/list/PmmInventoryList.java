/*
 * Customizes the inventory list page by hiding the new, edit and delete buttons, rooting the
 * left-hand tree at a fixed cloud category, and filtering refreshed tree nodes to that same
 * standard id. The goods-number hyperlink is turned into a goods view. Two list operations read
 * the selected inventory rows. Viewing the log opens the inventory log list for their goods. A
 * successful inventory adjustment opens a new pmm_instock bill for their goods, but only if they
 * all share one supplier.
 */
package kd.scm.pmm.formplugin.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.parent.TreeListBuildTreePlugin;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.HyperLinkClickUtil;
import kd.scm.common.util.MalOrderParamUtil;

public class PmmInventoryList extends TreeListBuildTreePlugin {

    @Override
    public void initialize() {
        super.initialize();
        getView().setVisible(Boolean.FALSE, "btnnew","btnedit","btndel");
        // 专用版隐藏查看操作日志按钮
        if(!MalOrderParamUtil.getDefaultMalVersion()){
            getView().setVisible(Boolean.FALSE, "tblviewinventorylog");
        }
    }

    /**
     * The root is swapped only when there is none or when the current root's text is the localized
     * 全部 label, so a tree already rooted elsewhere keeps its nodes. The null test must come first
     * because the text test dereferences the root. The tree button panel is hidden in both cases.
     */
    public void initializeTree(EventObject evt) {
        //父应用中的分类加载后会再加载"全部"节点 需要删除
        TreeNode rootNode = getCloudData("944841720602823680");
        ITreeModel treeModel = this.getTreeModel();
        TreeView treeView = getView().getControl("treeview");
        if (null == treeModel.getRoot() || treeModel.getRoot().getText().equals(ResManager.loadKDString("全部", "PmmInventoryList_0", "scm-pmm-formplugin", new Object[0]))) {
            treeModel.setRoot(rootNode);
            treeView.addNodes(getAllNodes("944841720602823680"));
        }
        getView().setVisible(Boolean.FALSE, "flexpanel_treebtn");

    }

    @Override
    public void refreshNode(RefreshNodeEvent evt) {
        super.refreshNode(evt);
        // This runs after super.refreshNode. It empties the list returned by getTreeFilter and
        // adds one filter on standard equal to the same fixed id used for the root, so any filter
        // added earlier to that list is dropped.
        List<QFilter> filter = this.getTreeModel().getTreeFilter();
        filter.clear();
        QFilter sourceFilter = new QFilter("standard", "=", Long.valueOf("944841720602823680"));
        filter.add(sourceFilter);
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args){
        if (StringUtils.equals("goods_number", args.getHyperLinkClickEvent().getFieldName())) {
            // Cancelling stops the default hyperlink handling for goods_number only; links on
            // other fields fall through unchanged.
            args.setCancel(true);
            HyperLinkClickUtil.MallGoodsView(this.getView(), "pmm_inventory", "goods", "id", "pmm_prodmanage");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 当前操作KEY
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        // 查看操作日志
        if ("viewinventorylog".equals(key)) {
            // Each selected row's string form is parsed as a long id; a non-numeric string throws
            // NumberFormatException.
            ListSelectedRowCollection selectCol = ((IListView) this.getView()).getSelectedRows();
            List<Long> idList = new ArrayList<>(selectCol.size());
            for (ListSelectedRow listSelectedRow : selectCol) {
                idList.add(Long.parseLong(listSelectedRow.toString()));
            }
            List<String> goodsIds = new ArrayList<>(selectCol.size());
            DynamicObjectCollection prods = QueryServiceHelper.query("pmm_inventory", "goods", new QFilter[]{new QFilter("id", "in", idList)});
            // Goods ids are not de-duplicated, so two inventory rows for the same goods pass that
            // goods id twice.
            for (DynamicObject dyn : prods) {
                goodsIds.add(dyn.getString("goods"));
            }
            Map<String, Object> customParams = new HashMap<String, Object>();
            customParams.put("goodsIds", goodsIds);
            // The operation itself is not cancelled; the log list opens alongside it with the
            // goods ids as the goodsIds custom parameter.
            getView().showForm(BillFormUtil.assembleShowListFormParam("pmm_inventory_log", customParams, null));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult result = args.getOperationResult();
        // A missing or failed result stops here, so the adjustment form opens only after adjustinv
        // has succeeded.
        if (null == result || !result.isSuccess()) {
            return;
        }
        if (args.getOperateKey().equals("adjustinv")) {
            //库存列表选中行
            ListSelectedRowCollection selectCol = ((IListView) this.getView()).getSelectedRows();

            // The empty selection is checked after the operation has already run, and it stops
            // before any query.
            if(selectCol.size() == 0){
                getView().showErrorNotification(ResManager.loadKDString("请至少选择一件商品。", "PmmInventoryList_1", "scm-pmm-formplugin", new Object[0]));
                return;
            }
            Map<List<String>, Set<Long>> adjustinv = adjustinv();
            Map<String, Object> param = new HashMap<>(selectCol.size());
            List<String> allProd = new ArrayList<>(selectCol.size());
            Set<Long> supplierSet = new HashSet<>(selectCol.size());
            // 取出商品集合与供应商集合
            for (Map.Entry<List<String>, Set<Long>> map : adjustinv.entrySet()) {
                allProd = map.getKey();
                supplierSet = map.getValue();
            }
            // One distinct supplier passes. For example, rows from suppliers 10 and 10 give a set
            // of size 1, while 10 and 20 give size 2 and stop here. An empty set, when no selected
            // id matched a row, also passes with an empty goods list.
            if (supplierSet.size() > 1) {
                getView().showErrorNotification(ResManager.loadKDString("请选择同一个供应商的商品进行库存调整。", "PmmInventoryList_2", "scm-pmm-formplugin", new Object[0]));
                return ;
            }
            // Goods ids are passed comma-joined, so goods 101 and 102 become "101,102", to a new
            // pmm_instock bill opened in add-new status in a main-page tab.
            param.put("allProd", String.join(",", allProd));
            getView().showForm(BillFormUtil.assembleShowBillFormParam("pmm_instock", ShowType.MainNewTabPage, OperationStatus.ADDNEW, 0L, param, null));
        }
    }

    /*
     * 库存调整：查询选中行的商品及其供应商
     */
    private Map<List<String>, Set<Long>> adjustinv() {

        // Goods and supplier are read for the selected inventory ids in one query and packed as a
        // single-entry map keyed by the goods list. Suppliers are de-duplicated by the set, while
        // goods keep one entry per row.
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection selectCol = listview.getSelectedRows();
        List<String> allProd = new ArrayList<>(selectCol.size());
        List<Long> idList = new ArrayList<>(selectCol.size());
        Set<Long> supplierSet = new HashSet<>(selectCol.size());
        Map<List<String>, Set<Long>> param = new HashMap<>(selectCol.size());
        for (ListSelectedRow listSelectedRow : selectCol) {
            idList.add(Long.parseLong(listSelectedRow.toString()));
        }
        DynamicObjectCollection prods = QueryServiceHelper.query("pmm_inventory", "goods,supplier", new QFilter[]{new QFilter("id", "in", idList)});
        for (DynamicObject dyn : prods) {
            allProd.add(dyn.getString("goods"));
            supplierSet.add(dyn.getLong("supplier"));
        }
        param.put(allProd, supplierSet);
        return param;
    }


}
