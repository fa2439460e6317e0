/*
 * Manages the list of home page schemes (pmm_compconfig), showing only rows flagged "isnew". After
 * a successful operation, afterDoOperation dispatches on its key: "show" and "unshow" go through
 * setMainShow for a single selected scheme; "delete" renumbers the remaining ranks; "rank"
 * validates the selection and opens the pmm_rank modal with the chosen ids. When that modal
 * closes, closedCallBack refreshes the list.
 */
package kd.scm.pmm.formplugin.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.OpenFormUtil;

public class PmmCompconfigListNew extends AbstractTreeListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        // Rows not flagged "isnew" never appear in this list.
        QFilter qfilter = new QFilter("isnew", "=", true);
        qFilters.add(qfilter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult result = args.getOperationResult();
        // A missing or failed result leaves everything unchanged and shows no message.
        if(null == result || !result.isSuccess()){
            return;
        }
        String key = args.getOperateKey();
        IListView listview = (IListView) getView();
        // The selection is read once here but only the "rank" branch uses it.
        ListSelectedRowCollection selectCol = listview.getSelectedRows();
        switch (key){
            case "show":
                boolean show = setMainShow(true);
                if(show) {
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("设置首页展示成功。","PmmCompconfigListNew_0","scm-pmm-formplugin" ,new Object[]{}));
                }
                break;
            case "unshow":
                boolean unshow = setMainShow(false);
                if(unshow) {
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("取消首页展示成功。","PmmCompconfigListNew_1","scm-pmm-formplugin" ,new Object[]{}));
                }
                break;
            case "delete":
                //删除后对布局内容重新排序
                int rank = 1;
                // This unfiltered query only tests whether any scheme exists; the renumbering
                // itself loads only ranks of at least 1.
                DynamicObjectCollection querymal = QueryServiceHelper.query("pmm_compconfig",
                        "id,number,name,rank", null);
                if(querymal.size() > 0) {//存在数据
                    DynamicObject[] load = BusinessDataServiceHelper.load(
                            "pmm_compconfig",
                            "id,number,name,rank",
                            new QFilter[]{ new QFilter("rank", QCP.large_equals, rank) },
                            "rank asc");
                        // Ranks are reassigned consecutively in ascending order, e.g. remaining
                        // ranks 1, 3, 4, 7 become 1, 2, 3, 4; rows ranked below 1 are untouched.
                        for(DynamicObject dyn : load) {
                            dyn.set("rank", rank++);
                        }
                    SaveServiceHelper.save(load);
                }
                break;
            case "rank":
                // Choosing fewer than two rows is refused. The ids of all selected rows are passed
                // to the pmm_rank page.
                if(selectCol.size() < 2) {
                    listview.showTipNotification(
                            ResManager.loadKDString("请选择两条首页方案进行排序。","PmmCompconfigListNew_2","scm-pmm-formplugin" ,new Object[]{}));
                    return;
                }
                List<Long> idlist = new ArrayList<>(selectCol.size());
                for (ListSelectedRow listSelectedRow : selectCol) {
                    long id = Long.parseLong(listSelectedRow.getPrimaryKeyValue().toString());
                    idlist.add(id);
                }
                DynamicObjectCollection query = QueryServiceHelper.query("pmm_compconfig", "isonhomepage",
                        new QFilter[] { new QFilter("id", "in", idlist) });
                for(DynamicObject dynamicObject : query) {
                    // If any selected scheme is the home page, the whole request is refused and no
                    // page opens.
                    boolean isonhomepage = (boolean) dynamicObject.get("isonhomepage");
                    if(isonhomepage) {
                        listview.showTipNotification(
                                ResManager.loadKDString("主频道不支持排序。","PmmCompconfigListNew_3","scm-pmm-formplugin" ,new Object[]{}));
                        return;
                    }
                }
                Map<String, Object> paramMap = new HashMap<>(idlist.size());
                paramMap.put("ids", idlist);
                //打开排序界面
                OpenFormUtil.openDynamicPage(getView(),
                        "pmm_rank", ShowType.Modal, paramMap, new CloseCallBack(this, "rankClose"));
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (StringUtils.equals(actionId, "rankClose")) {
            // The list is refreshed whenever the rank page closes, whatever was done there.
            getView().invokeOperation("refresh");
        }
    }

    //设置首页参数
    private boolean setMainShow(boolean isShow) {
        IListView listview = (IListView) getView();
        ListSelectedRowCollection selectCol = listview.getSelectedRows();
        // Exactly one selected row is required; zero or several rows show a tip and return false,
        // so no success message appears.
        if(selectCol.size() == 0) {
            listview.showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据。","PmmCompconfigListNew_4","scm-pmm-formplugin" ,new Object[]{}));
            return false;
        }
        if(selectCol.size() > 1) {
            listview.showTipNotification(
                    ResManager.loadKDString("只能选择一条数据。","PmmCompconfigListNew_5","scm-pmm-formplugin" ,new Object[]{}));
            return false;
        }
        long id = Long.parseLong(selectCol.get(0).getPrimaryKeyValue().toString());
        QFilter idfilter = new QFilter("id", "=", id);
        DynamicObject[] schemes = BusinessDataServiceHelper.load("pmm_compconfig",
                "id,isonhomepage,enable,rank", new QFilter[] { idfilter });
        // index will hold the chosen scheme's former rank, to hand to the scheme that gives up
        // rank 1.
        Boolean isShown = false;
        //主频道的排序，置空，默认为0
        Integer index = 0;
        // The scheme currently at rank 1 is found before any save, so it still refers to the old
        // order.
        DynamicObject one = QueryServiceHelper.queryOne("pmm_compconfig", "id",
                new QFilter[] { new QFilter("rank", "=", 1) });
        Long oneid = null;
        if (null != one) {
            oneid = one.getLong("id");
        }
        for(DynamicObject scheme : schemes) {
            if(isShow) {
                String enable = scheme.getString("enable");
                // A disabled scheme ("enable" is "0") cannot become the home page, and nothing is
                // saved.
                if("0".equals(enable)){
                    getView().showTipNotification(
                            ResManager.loadKDString("已禁用的首页方案不能设置首页。","PmmCompconfigListNew_6","scm-pmm-formplugin" ,new Object[]{}));
                    return false;
                }
                // Example: a scheme at rank 4 becomes the home page at rank 1 and index becomes 4.
                index = scheme.getInt("rank");
                scheme.set("isonhomepage", 1);
                scheme.set("rank", 1);
                isShown = true;
            }else{
                // Unsetting only clears the flag; the scheme keeps its rank.
                scheme.set("isonhomepage", 0);
            }
        }
        SaveServiceHelper.save(schemes);
        if(isShown) {
            // Every other home page scheme loses the flag and takes the new one's former rank, so
            // in the example the old home page moves to rank 4.
            QFilter filter = new QFilter("isonhomepage", "=", true)
                    .and(new QFilter("id", "!=", id));
            DynamicObject[] query = BusinessDataServiceHelper.load("pmm_compconfig",
                    "id,isonhomepage,enable,rank", new QFilter[] { filter });
            for(DynamicObject dynamicObject : query) {
                dynamicObject.set("isonhomepage", 0);
                dynamicObject.set("rank", index);
            }
            SaveServiceHelper.save(query);
            // With no previous home page, the scheme that was at rank 1 takes the former rank
            // instead; if the chosen scheme was itself at rank 1, index is 1 and its rank stays 1.
            if(query.length == 0) {//没有其他首页方案时，原排序为1的方案取新首页方案原来的排序
                DynamicObject[] queryOne = BusinessDataServiceHelper.load("pmm_compconfig",
                        "id,rank", new QFilter[] { new QFilter("id", "=", oneid) });
                for(DynamicObject dynamicObject : queryOne) {
                    dynamicObject.set("rank", index);
                }
                SaveServiceHelper.save(queryOne);
            }
        }
        // The list refreshes after both setting and unsetting, and true triggers the caller's
        // success message.
        getView().invokeOperation("refresh");
        return true;
    }

}
