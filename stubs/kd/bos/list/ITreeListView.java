// Stand-in of the host platform (kd.bos): a list with a tree.
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.TreeView;

public interface ITreeListView {
    TreeView getTreeView();

    ITreeModel getTreeModel();
}
