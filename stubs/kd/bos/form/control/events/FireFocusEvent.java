// Stand-in of the host platform (kd.bos): a control got the input focus.
package kd.bos.form.control.events;

import java.util.EventObject;

public class FireFocusEvent extends EventObject {
    public FireFocusEvent(Object source) {
        super(source);
    }
}
