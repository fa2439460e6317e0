package kd.scm.common.parent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Tree lists whose tree is the goods classes (mdr_goodsclass) of one class standard, under a root
 * "全部" node.
 */
public class TreeListBuildTreePlugin extends StandardTreeListPlugin {

    /** Id of the root node above the classes of a standard. */
    protected static final String ROOTNODEID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    /** The root node with the enabled classes of the standard below it. */
    protected TreeNode getCloudData(String standardId) {
        TreeNode root = new TreeNode("", ROOTNODEID, ResManager.loadKDString("全部", "TreeListBuildTreePlugin_0", "scm-common"));
        for (TreeNode node : getAllNodes(standardId)) {
            if (ROOTNODEID.equals(node.getParentid())) {
                root.addChild(node);
            }
        }
        return root;
    }

    /**
     * Every enabled class of the standard as a node, each linked to its children; a class without a
     * parent class hangs under the root node.
     */
    protected List<TreeNode> getAllNodes(String standardId) {
        QFilter filter = new QFilter("standard", "=", Long.parseLong(standardId)).and("enable", "=", "1");
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("mdr_goodsclass", "id,name,longnumber,parent", filter.toArray(), "longnumber")) {
            String parentId = row.getLong("parent") == 0L ? ROOTNODEID : row.getString("parent");
            TreeNode node = new TreeNode(parentId, row.getString("id"), row.getString("name"));
            node.setLongNumber(row.getString("longnumber"));
            nodes.put(node.getId(), node);
        }
        for (TreeNode node : nodes.values()) {
            TreeNode parent = nodes.get(node.getParentid());
            if (parent != null) {
                parent.addChild(node);
            }
        }
        return new ArrayList<>(nodes.values());
    }
}
