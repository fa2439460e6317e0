// Stand-in of the host platform (kd.bos): hears clicks on a button or a text field's button.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    void click(EventObject evt);
}
