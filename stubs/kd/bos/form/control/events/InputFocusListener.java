// Stand-in of the host platform (kd.bos): hears a control getting the input focus.
package kd.bos.form.control.events;

public interface InputFocusListener {
    void inputFocus(FireFocusEvent e);
}
