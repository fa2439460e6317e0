// Stand-in of the host platform (kd.bos): a tree control: the nodes it shows and its focused node.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final TreeState treeState = new TreeState();

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void addNodes(List<TreeNode> nodes) {
        this.nodes.addAll(nodes);
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void focusNode(TreeNode node) {
        treeState.setFocusNodeId(node == null ? null : node.getId());
    }

    public TreeState getTreeState() {
        return treeState;
    }
}
