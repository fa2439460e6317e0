// Stand-in of the host platform (kd.bos): a tree node was clicked.
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeEvent extends EventObject {
    public TreeNodeEvent(Object source) {
        super(source);
    }
}
