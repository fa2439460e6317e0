// Stand-in of the host platform (kd.bos): shows the list of an entity (billFormId), as a list or as a lookup.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/**
 * Holds the entity id, filters and lookup flag for showing a list; setF7Style and setShowApproved
 * keep nothing.
 */
public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean multiSelect;
    private boolean lookUp;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public void setF7Style(int style) {
    }

    public void setShowApproved(boolean showApproved) {
    }
}
