// Stand-in of the host platform (kd.bos): the tree of a tree list: its root and the filters used to load its nodes.
package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public interface ITreeModel {
    TreeNode createRootNode();

    TreeNode getRoot();

    void setRoot(TreeNode root);

    List<QFilter> getTreeFilter();
}
