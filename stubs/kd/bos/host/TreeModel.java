// Stand-in of the host platform (kd.bos): the tree model of a tree list. A root node it creates
// starts with an empty list of children.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public class TreeModel implements ITreeModel {
    private TreeNode root;
    private final List<QFilter> treeFilter = new ArrayList<>();

    @Override
    public TreeNode createRootNode() {
        TreeNode node = new TreeNode();
        node.setChildren(new ArrayList<>());
        return node;
    }

    @Override
    public TreeNode getRoot() {
        return root;
    }

    @Override
    public void setRoot(TreeNode root) {
        this.root = root;
    }

    @Override
    public List<QFilter> getTreeFilter() {
        return treeFilter;
    }
}
