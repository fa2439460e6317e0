/*
 * Runs a tree list of measuring-unit mapping rows (pmm_unitmapping), grouped by e-commerce
 * platform. The tree holds a root "0" and one node per platform record from pmm_ecadmit, and the
 * focused node decides which platform setFilter shows. The automapping and automappingunit toolbar
 * items go through three steps. beforeItemClick checks permission, itemClick counts rows and asks
 * for confirmation, and confirmCallBack checks permission again before calling unitAutoMapping.
 * unitAutoMapping links rows to bd_measureunits records by name and, for automappingunit, creates
 * the missing units through autoBdUnit. The "new" and "batchsetting" operations are validated
 * before they run, open modal forms after they run, and refresh the list when those forms close.
 */
package kd.scm.pmm.formplugin.list;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.ExceptionUtil;

/**
 * @description:计量单位映射
 */
public class PmmUnitMappingList extends StandardTreeListPlugin {

    /**
     * Used only by autoBdUnit, to record save failures that are logged rather than raised.
     */
    private static final Log log = LogFactory.getLog(PmmUnitMappingList.class);
    private static final String ROOTNODEID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    /**
     * Builds the whole tree once, from a root with id "0" and one child per platform record from
     * getStandardDyos, keyed by record id. buildTree links the children to the root, and the root
     * is then set as the model root, added to the treeview control and focused. The first
     * setFilter therefore sees "0" and shows every row that has a platform.
     */
    @Override
    public void initializeTree(EventObject e) {
        super.initializeTree(e);
        List<TreeNode> cloudNode = new ArrayList<>();

        // 根节点数组数据
        TreeNode rootTreeNode = this.getTreeModel().createRootNode();
        // "0" is the root marker that setFilter, newValid, closedCallBack and getTreeChildren all
        // test for, so changing it means changing every one of those checks.
        rootTreeNode.setId("0");
        rootTreeNode.setText(ResManager.loadKDString("全部","TreeListBuildTreePlugin_0",
                "scm-common"));
        cloudNode.add(rootTreeNode);

        DynamicObjectCollection standardDyos = getStandardDyos();
        for (DynamicObject row : standardDyos) {
            TreeNode treeNode = new TreeNode();

            String nodeID = row.getString("id");
            treeNode.setText(row.getString("name"));
            // Setting the parent to the root id is what lets buildTree attach each platform node
            // under the root.
            treeNode.setParentid(rootTreeNode.getId().toString());
            treeNode.setLongNumber(row.getString("number"));
            treeNode.setId(nodeID);

            cloudNode.add(treeNode);
        }
        // buildTree returns every kept node keyed by id, but only the root entry "0" is used
        // below, because the children hang from it.
        Map<String, TreeNode> nodes = this.buildTree(cloudNode);
        ITreeModel treeModel = this.getTreeModel();
        TreeView treeView = this.getView().getControl("treeview");
        treeModel.setRoot(nodes.get("0"));
        treeView.addNode(nodes.get("0"));
        treeView.focusNode(nodes.get("0"));


    }

    /**
     * Only a click on the ecunit column is handled here. It opens the modal edit form for the
     * clicked row's primary key, which is the only way to edit a row, because beforeShowBill
     * cancels the default bill form.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args){
        super.billListHyperLinkClick(args);
        if (StringUtils.equals("ecunit", args.getHyperLinkClickEvent().getFieldName())) {
            Object primaryKeyValue = ((BillList) args.getHyperLinkClickEvent().getSource()).getCurrentSelectedRowInfo().getPrimaryKeyValue();
            doAddUnitMapping(primaryKeyValue);
        }

    }


    /**
     * Lazy loading asks for the children of a node. Only the root gets any, so platform nodes
     * expand to an empty list.
     */
    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        String nodeId = e.getNodeId().toString();

        List<TreeNode> treeNodes = this.getTreeChildren(nodeId);

        e.setChildNodes(treeNodes);

    }

    /**
     * Builds platform nodes the same way initializeTree does, reloading them from the database.
     * For any node id other than "0" it returns an empty list.
     */
    private List<TreeNode> getTreeChildren(String nodeId){
        List<TreeNode> treeNodes = new ArrayList<>();
        if ("0".equals(nodeId)){
            DynamicObjectCollection standardDyos = getStandardDyos();
            for (DynamicObject row : standardDyos) {
                TreeNode treeNode = new TreeNode();

                String nodeID = row.getString("id");
                treeNode.setText(row.getString("name"));
                treeNode.setParentid("0");
                treeNode.setLongNumber(row.getString("number"));
                treeNode.setId(nodeID);

                treeNodes.add(treeNode);
            }

        }

        return treeNodes;
    }



    /**
     * Indexes the nodes by id in a LinkedHashMap, keeping input order, so a later node with the
     * same id replaces an earlier one. A second pass attaches each node to the parent found in the
     * map. A node whose parent is not in the map is kept only if getChildren() is non-null when it
     * is visited. Example: root "0" plus platforms "101" and "102" with parent "0" gives both
     * platforms as children of "0".
     */
    private Map<String, TreeNode> buildTree(List<TreeNode> nodes) {
        Map<String, TreeNode> allNodes = new LinkedHashMap<>(nodes.size());
        ArrayList<String> removeIds = new ArrayList<>();

        for (TreeNode node : nodes) {
            allNodes.put(node.getId(), node);
        }

        for (TreeNode node : allNodes.values()) {
            TreeNode parentNode = allNodes.get(node.getParentid());
            if (parentNode != null) {
                parentNode.addChild(node);
            } else if (node.getChildren() == null) {
                removeIds.add(node.getId());
            }
        }

        // Removal happens after the loop because removing entries from the map while iterating its
        // values would throw ConcurrentModificationException.
        for(int i = 0; i < removeIds.size(); ++i) {
            allNodes.remove(removeIds.get(i));
        }

        return allNodes;
    }

    /**
     * With a platform node focused, the node id is parsed as a long, its pmm_ecadmit record is
     * looked up, and the list is restricted to rows with that record's platform value. If no
     * record is found, no filter is added. With the root focused or no focus, only rows whose
     * platform is not null are shown.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        String nodeId = this.getTreeListView().getTreeView().getTreeState().getFocusNodeId();
        if (null != nodeId && !"0".equals(nodeId)){
            QFilter qFilter = new QFilter("id","=",Long.parseLong(nodeId));
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("pmm_ecadmit", "platform", qFilter.toArray());
            if (null != dynamicObject){
                qFilters.add(new QFilter("platform","=",dynamicObject.getString("platform")));
            }
        }else{
            qFilters.add(new QFilter("platform","!=",null));
        }

    }

    /**
     * Selects enabled platform records with openstatus "2" for the current tenant, sorted by
     * platform descending. That sort order is the order of the nodes in the tree.
     */
    private DynamicObjectCollection getStandardDyos() {
        QFilter qFilter = new QFilter("enable", "=", Boolean.TRUE)
                .and(new QFilter("openstatus", "=", "2").and(new QFilter("tenantid", "=", RequestContext.getOrCreate().getTenantId())));
        DynamicObjectCollection platformCollection = QueryServiceHelper.query("pmm_ecadmit", "id,number,name,platform,standard.id,standard.number,standard.name", new QFilter[]{qFilter}, "platform desc");
        return platformCollection;
    }

    /**
     * A cancel here stops the operation, so afterDoOperation does not open the forms. "new" needs
     * a platform node focused, and "batchsetting" needs at least one selected row.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);

        AbstractOperate source = (AbstractOperate) args.getSource();
        String key = source.getOperateKey();
        if (key.equalsIgnoreCase("new")){
            newValid(args);
        }
        if (key.equalsIgnoreCase("batchsetting")) {
            batchSettingValid(args);
        }
    }

    /**
     * Cancelling the event here keeps the click from reaching itemClick, so the confirmation
     * prompt is never shown without permission.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        if ("automapping".equals(itemKey)) {
            checkPermission(evt, itemKey);
        }
        if ("automappingunit".equals(itemKey)) {
            checkPermission(evt, itemKey);
        }
    }

    /**
     * Permission item ids passed to getAllPermOrgs. The first is for automapping and the second
     * for automappingunit, and confirmCallBack reuses both.
     */
    private final String AUTOUNITPERMITEMID = "49VAH47+NS/1";
    private final String AUTOUNITTOUNITPERMITEMID = "49VAN3Y9RO79";
    /**
     * 权限检查
     *
     * @param itemKey
     */
    private void checkPermission(BeforeItemClickEvent evt, String itemKey) {
        //自动映射
        if ("automapping".equals(itemKey)){
            //超级用户直接通过
            boolean superUser = PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId());
            // A non-superuser needs at least one organization holding the permission item on
            // pmm_unitmapping. An empty list shows an error and cancels the click. The branch
            // below differs only in its item id and message.
            if (!superUser) {
                HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), null, null, "pmm_unitmapping", AUTOUNITPERMITEMID);
                List<Long> permOrgs = hasPermOrgResult.getHasPermOrgs();
                if (permOrgs.size() == 0) {
                    String msg = ResManager.loadKDString("无“计量单位映射”的“自动映射”权限，请联系管理员。", "PmmUnitMappingList_7", "scm-pmm-formplugin");
                    this.getView().showErrorNotification(msg);
                    evt.setCancel(true);
                }
            }

        }
        //自动映射并生成单位
        if ("automappingunit".equals(itemKey)) {
            //超级用户直接通过
            boolean superUser = PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId());
            if (!superUser) {
                HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), null, null, "pmm_unitmapping", AUTOUNITTOUNITPERMITEMID);
                List<Long> permOrgs = hasPermOrgResult.getHasPermOrgs();
                if (permOrgs.size() == 0) {
                    String msg = ResManager.loadKDString("无“计量单位映射”的“自动映射并生成单位”权限，请联系管理员。", "PmmUnitMappingList_8", "scm-pmm-formplugin");
                    this.getView().showErrorNotification(msg);
                    evt.setCancel(true);
                }
            }
        }
    }

    /**
     * The item key is passed on as the confirmation callback id, so confirmCallBack can tell which
     * of the two actions was confirmed.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
         String itemKey = evt.getItemKey();
        if ("automapping".equals(itemKey)) {
            doAutoMapping(false,itemKey);
        }
        if ("automappingunit".equals(itemKey)) {
            doAutoMapping(true,itemKey);
        }
    }

    /**
     * Runs before batchsetting, so doBatchSetting can rely on the selection being non-empty.
     */
    private void batchSettingValid(BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection selCollection = ((IListView) this.getView()).getSelectedRows();
        if (selCollection.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条数据。",
                    "PmmUnitMappingList_1", "scm-pmm-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * Runs only after the operation was not cancelled. "new" opens the edit form without a primary
     * key, which means a new row.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("new".equals(operateKey)) {
            doAddUnitMapping(null);
        }
        if ("batchsetting".equals(operateKey)) {
            doBatchSetting();
        }
    }

    @Override
    public void afterBindData(EventObject e) {

        super.afterBindData(e);
        // The standard new, edit and delete buttons are hidden because adding and editing go
        // through the pmm_unitmappingedit modal instead.
        this.getView().setVisible(false, "btnnew", "btnedit", "btndel");

    }

    /**
     * Only counts rows for the prompt. Selected rows narrow the set, and with no selection every
     * row with mappingresult "2" is counted, which the prompt calls not yet mapped. A count of
     * zero shows a tip and no prompt. unitAutoMapping repeats the query when the prompt is
     * answered, so its set can differ if data changed in between.
     */
    private void doAutoMapping(boolean isAutoUnit,String operateKey) {
        ListSelectedRowCollection selCollection = ((IListView) this.getView()).getSelectedRows();
        QFilter qFilter = new QFilter("mappingresult", "=", "2");
        if (selCollection.size() > 0) {
            Set<Long> ids = new HashSet<>(16);
            for (ListSelectedRow row : selCollection) {
                ids.add(Long.parseLong(String.valueOf(row.getPrimaryKeyValue())));
            }
            qFilter.and("id", "in", ids);
        }
        DynamicObjectCollection pmmUnitMappings = QueryServiceHelper.query("pmm_unitmapping", "id,ecunit", qFilter.toArray());
        if (pmmUnitMappings.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("当前计量单位已映射。", "PmmUnitMappingList_2", "scm-pmm-formplugin"));
            return;
        }
        String msg = "";
        if (isAutoUnit){
            msg = ResManager.loadKDString("将取{0}条未映射的内容，与系统现有计量单位通过名称进行自动映射，不存在名称一致的计量单位时，将自动在电商计量单位分组下创建名称一致的计量单位，是否继续？",
                    "PmmUnitMappingList_5", "scm-pmm-formplugin", pmmUnitMappings.size());
        }else{
            msg = ResManager.loadKDString("将取{0}条未映射的内容，与系统现有计量单位通过名称进行自动映射，是否继续？",
                    "PmmUnitMappingList_4", "scm-pmm-formplugin", pmmUnitMappings.size());
        }

        // The item key becomes the callback id, which confirmCallBack matches against
        // "automapping" and "automappingunit".
        ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener(operateKey,this);
        this.getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBack);
    }

    /**
     * Only a Yes answer continues; No, or any other result, does nothing.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        //自动映射并生成单位
        if ("automappingunit".equals(callBackId) && event.getResult() == MessageBoxResult.Yes) {
            //超级用户直接通过
            boolean superUser = PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId());
            // The permission is checked again when the confirmation returns, so the mapping runs
            // only if it still holds then. Superusers skip the check as in checkPermission.
            if (!superUser) {
                HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), null, null, "pmm_unitmapping", AUTOUNITTOUNITPERMITEMID);
                List<Long> permOrgs = hasPermOrgResult.getHasPermOrgs();
                if (permOrgs.size() == 0) {
                    String msg = ResManager.loadKDString("无“计量单位映射”的“自动映射并生成单位”权限，请联系管理员。", "PmmUnitMappingList_8", "scm-pmm-formplugin");
                    this.getView().showErrorNotification(msg);
                    return ;
                }
            }
            unitAutoMapping(true);
        }
            //自动映射
        if ("automapping".equals(callBackId) && event.getResult() == MessageBoxResult.Yes) {
            //超级用户直接通过
            boolean superUser = PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId());
            if (!superUser) {
                HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), null, null, "pmm_unitmapping", AUTOUNITPERMITEMID);
                List<Long> permOrgs = hasPermOrgResult.getHasPermOrgs();
                if (permOrgs.size() == 0) {
                    String msg = ResManager.loadKDString("无“计量单位映射”的“自动映射”权限，请联系管理员。", "PmmUnitMappingList_7", "scm-pmm-formplugin");
                    this.getView().showErrorNotification(msg);
                    return ;
                }
            }
            unitAutoMapping(false);
        }

    }
    /**
     * Repeats the row selection and filter from doAutoMapping, then looks up bd_measureunits
     * records whose name equals a row's ecunit. A row is linked only if that unit has enable "1"
     * and status "C". Linked rows and rows matched to units that fail that check are saved
     * together. Rows with no unit of that name are either passed to autoBdUnit or left unsaved.
     * Names that end up unlinked are listed in a message, and the view is then redrawn.
     */
    private void unitAutoMapping(boolean isAutoUnit){
        ListSelectedRowCollection selCollection = ((IListView) this.getView()).getSelectedRows();
        QFilter mappQFilter = new QFilter("mappingresult", "=", "2");
        if (selCollection.size() > 0) {
            Set<Long> ids = new HashSet<>(16);
            for (ListSelectedRow row : selCollection) {
                ids.add(Long.parseLong(String.valueOf(row.getPrimaryKeyValue())));
            }
            mappQFilter.and("id", "in", ids);
        }
        DynamicObjectCollection pmmUnitMappings = QueryServiceHelper.query("pmm_unitmapping", "id,ecunit,platform", mappQFilter.toArray());
        // mappingMap maps row id to ecunit. By the end of the loop it holds only rows with no unit
        // of that name, and autoBdUnit creates units for exactly those rows.
        Map<Long, String> mappingMap = new HashMap<>(16);
        Set<String> ecunitNames = new HashSet<>(16);
        for (DynamicObject row : pmmUnitMappings) {
            mappingMap.put(row.getLong("id"), row.getString("ecunit"));
            ecunitNames.add(row.getString("ecunit"));
        }

        Set<String> ecUnits = new HashSet<>(16);
        List<DynamicObject> addUnitMappings = new ArrayList<>(16);
        List<DynamicObject> needSaveUnitMappings = new ArrayList<>(16);
        if (ecunitNames.size() > 0) {
            QFilter qFilter = new QFilter("name", "in", ecunitNames);
            //计量单位
            DynamicObjectCollection bdMeasureUnits = QueryServiceHelper.query("bd_measureunits", "enable,status,name,id", qFilter.toArray());

            // Keyed by name, so if two units share a name, the one the query returns last wins.
            Map<String, DynamicObject> measureUnitMap = new HashMap<>(16);
            for (DynamicObject measureUnit : bdMeasureUnits) {
                measureUnitMap.put(measureUnit.getString("name"), measureUnit);
            }

            Date now = TimeServiceHelper.now();
            // Loads the rows as full data objects with the fields that are set below, so they can
            // be passed to the save operation.
            QFilter unitmapQf = new QFilter("id", "in", mappingMap.keySet());
            DynamicObject[] pmm_unitmappings = BusinessDataServiceHelper.load("pmm_unitmapping", "platform,id,mappingresult,ecunit,unit,modifier,modifytime", unitmapQf.toArray());
            for (DynamicObject unitMapp : pmm_unitmappings) {

                String ecunit = unitMapp.getString("ecunit");
                // When no name matched any unit, every row takes the same path as an unmatched
                // name: it is listed as failed and queued for autoBdUnit.
                if (measureUnitMap.size() > 0) {
                    DynamicObject measureUnit = measureUnitMap.get(ecunit);
                    if (null != measureUnit) {
                        // Example: a row with ecunit "box" and a unit named "box" with enable "1"
                        // and status "C" gets that unit's id, mappingresult "1", and the current
                        // user and time. A "box" unit that fails either test leaves the row
                        // unlinked, and "box" goes into the failure list.
                        if ("1".equals(measureUnit.getString("enable")) && "C".equals(measureUnit.getString("status"))) {
                            unitMapp.set("unit_id", measureUnit.getLong("id"));
                            unitMapp.set("mappingresult", "1");
                            unitMapp.set("modifier", RequestContext.get().getCurrUserId());
                            unitMapp.set("modifytime", now);
                        } else {
                            ecUnits.add(ecunit);
                        }
                        // Removing the id, even when the matched unit failed the test, stops
                        // autoBdUnit from creating a second unit with a name that already exists.
                        mappingMap.remove(unitMapp.getLong("id"));
                        needSaveUnitMappings.add(unitMapp);
                    }else{
                        // A row whose name has no unit stays in mappingMap for autoBdUnit and is
                        // listed as failed; autoBdUnit removes the name again once its new unit is
                        // saved.
                        ecUnits.add(ecunit);
                        addUnitMappings.add(unitMapp);
                    }
                } else {
                    ecUnits.add(ecunit);
                    addUnitMappings.add(unitMapp);
                }
            }
        }

        // Without isAutoUnit, the unmatched rows are never saved. They keep mappingresult "2" and
        // appear in the failure message.
        if (isAutoUnit) {
            autoBdUnit(mappingMap, addUnitMappings, ecUnits);
            needSaveUnitMappings.addAll(addUnitMappings);
        }
        if (needSaveUnitMappings.size() > 0) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", String.valueOf(true));
            option.setVariableValue("isStrict", String.valueOf(false));
            // The save result is not checked, so rows that fail to save are not reported here.
            OperationServiceHelper.executeOperate("save", "pmm_unitmapping", needSaveUnitMappings.toArray(new DynamicObject[0]), option);

        }

        // Builds the detail text by joining names with commas and cutting the trailing comma. For
        // example, {"box", "bag"} gives "box,bag", in no fixed order because ecUnits is a HashSet.
        if (ecUnits.size() > 0) {
            String msg = ResManager.loadKDString("部分电商计量单位映射失败", "PmmUnitMappingList_6", "scm-pmm-formplugin");


            StringBuilder detail = new StringBuilder();
            for (String ecunit : ecUnits) {
                detail.append(ecunit).append(",");
            }

            if (detail.length() > 0) {
                this.getView().showMessage(msg, detail.substring(0, detail.length() - 1), MessageTypes.Default);
            }
        }
        // Redraws the list so the new mapping results show without a manual refresh.
        this.getView().updateView();
    }

    /**
     * Finds the unit group with number SYS-DS, creating and saving it if absent. It then builds
     * one new unit per distinct unmatched name, saves them all, and links only the rows whose unit
     * appears in the save's success ids. Linked names are removed from ecUnits. Every row in
     * addUnitMappings stays in the list, so the caller saves linked and unlinked rows alike.
     */
    private void autoBdUnit(Map<Long, String> mappingMap, List<DynamicObject> addUnitMappings, Set<String> ecUnits) {
        if (mappingMap.size() > 0) {
            QFilter qFilter = new QFilter("number", "=", "SYS-DS");
            DynamicObject unitGroup = QueryServiceHelper.queryOne("bd_measureunitsgroup", "id", qFilter.toArray());
            if (null == unitGroup) {
                DynamicObject measureUnitGroup = ORM.create().newDynamicObject("bd_measureunitsgroup");
                measureUnitGroup.set("number", "SYS-DS");
                measureUnitGroup.set("name", ResManager.loadKDString("电商计量单位组", "PmmUnitMappingList_3", "scm-pmm-formplugin"));
                measureUnitGroup.set("enable", "1");
                measureUnitGroup.set("status", "C");
                measureUnitGroup.set("creator", RequestContext.get().getCurrUserId());
                // The primary key is assigned before the save so the new group's id can be set as
                // group_id on the units built below, even if this save fails and is only logged.
                ORM.create().setPrimaryKey(measureUnitGroup);
                unitGroup = measureUnitGroup;
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", String.valueOf(true));
                option.setVariableValue("isStrict", String.valueOf(false));
                OperationResult operationResult = OperationServiceHelper.executeOperate("save", "bd_measureunitsgroup", new DynamicObject[]{measureUnitGroup}, option);
                if (!operationResult.isSuccess()) {
                    log.info("$$$$bd_measureunitsgroup_save" + ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo()));
                }
            }
            Map<String, Long> unitMap = new HashMap<>(16);
            List<DynamicObject> addUnits = new ArrayList<>(16);
            // mappingMap is keyed by mapping id while unitMap is keyed by name, so two unmapped
            // rows with the same ecunit share one new unit, and both link to it if its save
            // succeeded.
            for (Map.Entry<Long, String> map : mappingMap.entrySet()) {
                // A name seen before reuses the unit already built for it instead of creating a
                // duplicate.
                if (unitMap.containsKey(map.getValue())) {
                    continue;
                }

                DynamicObject measureUnit = ORM.create().newDynamicObject("bd_measureunits");
                // The key is set before the number because the number is derived from it. Example:
                // id 123 gives number "DS-123", so each new unit's number is unique.
                ORM.create().setPrimaryKey(measureUnit);
                measureUnit.set("number", "DS-" + measureUnit.getString("id"));
                measureUnit.set("name", map.getValue());
                measureUnit.set("enable", "1");
                measureUnit.set("status", "C");
                measureUnit.set("group_id", unitGroup.getLong("id"));
                measureUnit.set("precisionaccount", "1");
                measureUnit.set("precision", 0);
                measureUnit.set("enable", "1");

                // Records the new id per name. It is needed below to find the unit for each
                // mapping row after the save.
                unitMap.put(map.getValue(), measureUnit.getLong("id"));
                addUnits.add(measureUnit);
            }

            List<Long> successPkIds = new ArrayList<>(16);

            if (addUnits.size() > 0) {
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", String.valueOf(true));
                option.setVariableValue("isStrict", String.valueOf(false));
                OperationResult operationResult = OperationServiceHelper.executeOperate("save", "bd_measureunits", addUnits.toArray(new DynamicObject[0]), option);
                // Failure is only logged. The save can partly succeed, and getSuccessPkIds tells
                // which units were really stored.
                if (!operationResult.isSuccess()) {
                    log.info("$$$$bd_measureunits_save" + ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo()));
                }
                for (Object pk : operationResult.getSuccessPkIds()) {
                    successPkIds.add(Long.parseLong(String.valueOf(pk)));
                }
            }

            Date now = TimeServiceHelper.now();


            for (DynamicObject unitMapping : addUnitMappings) {
                String ecunit = unitMapping.getString("ecunit");
                long bdUnitId = unitMap.get(ecunit);
                // Example: rows "box", "box" and "bag" where only the "box" unit saved. Both "box"
                // rows are linked and "box" leaves ecUnits. The "bag" row is left unchanged and
                // "bag" stays in the failure message.
                if (null != unitMap.get(ecunit) && successPkIds.contains(bdUnitId)) {
                    unitMapping.set("unit_id", bdUnitId);
                    unitMapping.set("mappingresult", "1");
                    unitMapping.set("modifier", RequestContext.get().getCurrUserId());
                    unitMapping.set("modifytime", now);
                    ecUnits.remove(ecunit);

                }


            }

        }
    }

    /**
     * 批量设置
     */
    private void doBatchSetting() {
        // Opens the pmm_batchunitmapp modal with the selected row ids as a JSON string array under
        // "unitmappingids". The "batchsetting" action id brings the close event back to
        // closedCallBack.
        CloseCallBack callBack = new CloseCallBack();
        callBack.setClassName(this.getClass().getName());
        callBack.setActionId("batchsetting");
        Map<String, Object> customFilter = new HashMap<>();


        ListSelectedRowCollection selCollection = ((IListView) this.getView()).getSelectedRows();

        Set<String> unitMappingIds = new HashSet<>(16);
        for (ListSelectedRow selectedRow : selCollection) {
            unitMappingIds.add(String.valueOf(selectedRow.getPrimaryKeyValue()));
        }
        customFilter.put("unitmappingids", SerializationUtils.toJsonString(unitMappingIds));

        this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam("pmm_batchunitmapp", customFilter, callBack, ShowType.Modal));
    }

    /**
     * Passes the focused node id, which is the pmm_ecadmit record id and not its platform value,
     * as "platformid". pkId is passed only when it is not null, and a null pkId means a new row.
     * The "new" action id routes the close event to closedCallBack.
     */
    private void doAddUnitMapping(Object pkId) {
        TreeView treeView = this.getView().getControl("treeview");
        String nodeId = treeView.getTreeState().getFocusNodeId();
        CloseCallBack callBack = new CloseCallBack();
        callBack.setClassName(this.getClass().getName());
        callBack.setActionId("new");
        Map<String, Object> customFilter = new HashMap<>();
        customFilter.put("platformid", nodeId);
        if (null != pkId){
            customFilter.put("pkId", pkId);
        }
        this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam("pmm_unitmappingedit", customFilter, callBack, ShowType.Modal));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Both modal forms refresh the list on close. With a platform node focused this runs the
        // refresh operation, and otherwise it only redraws the view.
        if ("new".equals(actionId) || "batchsetting".equals(actionId)) {
            TreeView treeView = this.getView().getControl("treeview");
            String nodeId = treeView.getTreeState().getFocusNodeId();

            if (null != nodeId && !nodeId.equals("0")) {
                this.getView().invokeOperation("refresh");
            }else{
                this.getView().updateView();
            }
        }

    }

    /**
     * Adding needs a platform, so with no focused node or the root focused, a tip is shown and the
     * operation is cancelled.
     */
    private void newValid(BeforeDoOperationEventArgs args) {

        TreeView treeView = this.getView().getControl("treeview");
        String nodeId = treeView.getTreeState().getFocusNodeId();

        if (null == nodeId || nodeId.equals("0")) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择电商平台类型再新增。",
                    "PmmUnitMappingList_0", "scm-pmm-formplugin"));
            args.setCancel(true);
        }

    }

    /**
     * Only calls the base handler; this plugin adds nothing on node click.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent e){
        super.treeNodeClick(e);

    }

    /**
     * Cancels every default bill form opened from the list, so rows open only through the ecunit
     * hyperlink's modal edit form.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        e.setCancel(true);
    }

}
