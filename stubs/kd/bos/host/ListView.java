// Stand-in of the host platform (kd.bos): an open list. Its rows are the entity's records (or rows of
// its list entry) that meet the plug-ins' setFilter filters and, for a list with a tree bound to a
// field, the focused node and the nodes below it; a tree list opens with its root focused. A caller
// selects rows, clicks tree nodes and hyperlinks and runs the list operations (new, delete, refresh,
// which binds the list again with afterBindData; others only fire their events).
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView, ITreeListView {

    private final ListSelectedRowCollection rows = new ListSelectedRowCollection();
    private final ListSelectedRowCollection selection = new ListSelectedRowCollection();
    private final ControlFilters controlFilters = new ControlFilters();
    private final TreeModel treeModel = new TreeModel();

    ListView(FormMeta meta, FormShowParameter parameter, FormView parent, DynamicObjectType modelType) {
        super(meta, parameter, parent, modelType);
    }

    void fireList(java.util.function.Consumer<AbstractListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    void fireTree(java.util.function.Consumer<AbstractTreeListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractTreeListPlugin) {
                event.accept((AbstractTreeListPlugin) p);
            }
        });
    }

    @Override
    protected Control newControl(String key) {
        if ("billlistap".equals(key)) {
            return new BillList();
        }
        if ("treeview".equals(key)) {
            return new TreeView();
        }
        return super.newControl(key);
    }

    @Override
    public TreeView getTreeView() {
        return treeView();
    }

    @Override
    public ITreeModel getTreeModel() {
        return treeModel;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selection);
        return copy;
    }

    @Override
    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    /** The rows the list shows now. */
    public ListSelectedRowCollection getRows() {
        return rows;
    }

    @Override
    public void refresh() {
        List<QFilter> filters = new ArrayList<>();
        fireList(p -> p.setFilter(new SetFilterEvent(this, null, filters)));
        QFilter treeFilter = treeFilter();
        if (treeFilter != null) {
            filters.add(treeFilter);
        }
        String select = meta.listEntry == null ? "id" : "id," + meta.listEntry + ".id";
        rows.clear();
        int rowKey = 0;
        for (DynamicObject row : Query.query(meta.id, select, filters.toArray(new QFilter[0]), "id", -1)) {
            ListSelectedRow listRow = new ListSelectedRow(row.get("id"));
            if (meta.listEntry != null) {
                listRow.setEntryPrimaryKeyValue(row.get(meta.listEntry + ".id"));
            }
            listRow.setRowKey(rowKey++);
            rows.add(listRow);
        }
    }

    /** The list field in the focused node and the nodes below it; none at the root. */
    private QFilter treeFilter() {
        String focus = treeView().getTreeState().getFocusNodeId();
        TreeNode root = treeModel.getRoot();
        if (meta.treeField == null || focus == null || (root != null && focus.equals(root.getId()))) {
            return null;
        }
        List<Long> ids = new ArrayList<>();
        ids.add(Values.toLong(focus));
        for (int i = 0; i < ids.size(); i++) {
            for (DynamicObject child : Query.query(meta.treeEntity, "id", new QFilter("parent", "=", ids.get(i)).toArray(), null, -1)) {
                ids.add(child.getLong("id"));
            }
        }
        return new QFilter(meta.treeField, "in", ids);
    }

    @Override
    protected OperationResult execute(String type, String entry, OperateOption option) {
        switch (type) {
            case "new":
                showBill(OperationStatus.ADDNEW, null);
                return new OperationResult();
            case "delete":
                OperationResult result = Operations.execute("delete", meta.id, getSelectedRows().getPrimaryKeyValues(), option);
                selection.clear();
                refresh();
                return result;
            case "refresh":
                refresh();
                fire(p -> p.afterBindData(new EventObject(this)));
                return new OperationResult();
            default:
                return new OperationResult();
        }
    }

    private void showBill(OperationStatus status, Object pk) {
        BillShowParameter bill = billParameter(status, pk);
        BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(this, bill);
        fireList(p -> p.beforeShowBill(event));
        if (!event.isCancel()) {
            showForm(bill);
        }
    }

    // ---- caller actions ----

    /** Selects rows of the list by their place in getRows(). */
    public void selectRows(int... indexes) {
        selection.clear();
        for (int index : indexes) {
            selection.add(rows.get(index));
        }
    }

    /** Selects every row of the list whose primary key is one of these. */
    public void select(Object... pks) {
        selection.clear();
        for (ListSelectedRow row : rows) {
            for (Object pk : pks) {
                if (Values.same(row.getPrimaryKeyValue(), pk)) {
                    selection.add(row);
                }
            }
        }
    }

    /** Clicks a tree node: it gets the focus, treeNodeClick runs and the list is reloaded. */
    public void clickTreeNode(String nodeId) {
        act(() -> {
            treeView().getTreeState().setFocusNodeId(nodeId);
            fireTree(p -> p.treeNodeClick(new TreeNodeEvent(treeView())));
            refresh();
        });
    }

    /**
     * Expands a tree node: refreshNode runs, and unless a plug-in gave the children they are the
     * tree entity's records under the node that meet the tree model's filters.
     */
    public List<TreeNode> expandNode(String nodeId) {
        RefreshNodeEvent event = new RefreshNodeEvent(treeView(), nodeId);
        act(() -> fireTree(p -> p.refreshNode(event)));
        if (event.getChildNodes() != null || meta.treeEntity == null) {
            return event.getChildNodes();
        }
        List<QFilter> filters = new ArrayList<>(treeModel.getTreeFilter());
        TreeNode root = treeModel.getRoot();
        boolean atRoot = root != null && nodeId.equals(root.getId());
        filters.add(atRoot ? new QFilter("parent", "is null", null) : new QFilter("parent", "=", Values.toLong(nodeId)));
        List<TreeNode> children = new ArrayList<>();
        for (DynamicObject row : Query.query(meta.treeEntity, "id,name", filters.toArray(new QFilter[0]), "id", -1)) {
            children.add(new TreeNode(nodeId, row.getString("id"), row.getString("name")));
        }
        return children;
    }

    /** Clicks a hyperlink cell of a list row; unless a plug-in cancels it, the record opens. */
    public void clickHyperLink(String fieldName, int rowIndex) {
        act(() -> {
            ListSelectedRow row = rows.get(rowIndex);
            BillList billList = getControl("billlistap");
            billList.setCurrentSelectedRowInfo(row);
            HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(billList, fieldName, rowIndex));
            fireList(p -> p.billListHyperLinkClick(args));
            if (!args.isCancel()) {
                showBill(OperationStatus.EDIT, row.getPrimaryKeyValue());
            }
        });
    }

    /** Sets the values chosen in a field of the filter panel. */
    public void setControlFilter(String fieldName, List<Object> values) {
        ControlFilter filter = new ControlFilter();
        filter.getValue().addAll(values);
        controlFilters.getFilters().put(fieldName, filter);
    }

    /** Opens the lookup of a filter panel field; returns the filters the plug-ins set on it. */
    public List<QFilter> openFilterLookup(String fieldName) {
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(this, fieldName);
        act(() -> fireList(p -> p.filterContainerBeforeF7Select(event)));
        return event.getQfilters();
    }

    /** Opens the filter of a list column; returns the filters the plug-ins set on it. */
    public List<QFilter> openColumnFilter(String fieldName) {
        SetFilterEvent event = new SetFilterEvent(this, fieldName, new ArrayList<>());
        act(() -> fireList(p -> p.filterColumnSetFilter(event)));
        return event.getCustomQFilters();
    }

    void open() {
        fireTree(p -> p.initializeTree(new EventObject(this)));
        if (treeView().getTreeState().getFocusNodeId() == null && treeModel.getRoot() != null) {
            treeView().focusNode(treeModel.getRoot());
        }
        fireTree(p -> p.initTreeToolbar(new EventObject(this)));
        refresh();
    }
}
