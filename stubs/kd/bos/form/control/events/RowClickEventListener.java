// Stand-in of the host platform (kd.bos): hears row clicks in an entry grid.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    void entryRowClick(RowClickEvent evt);
}
