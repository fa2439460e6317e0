// Stand-in of the host platform (kd.bos): hears toolbar item clicks.
package kd.bos.form.control.events;

public interface ItemClickListener {
    void beforeItemClick(BeforeItemClickEvent evt);

    void itemClick(ItemClickEvent evt);
}
