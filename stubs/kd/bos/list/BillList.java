// Stand-in of the host platform (kd.bos): the grid of a list: its selected rows and the row last clicked.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
    private ListSelectedRow currentSelectedRowInfo;

    private IListView listView() {
        return (IListView) getView();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return listView().getSelectedRows();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentSelectedRowInfo;
    }

    public void setCurrentSelectedRowInfo(ListSelectedRow row) {
        this.currentSelectedRowInfo = row;
    }

    public void refresh() {
        listView().refresh();
    }
}
