// Stand-in of the host platform (kd.bos): a rich text editor: its text and focus listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.InputFocusListener;

public class RichTextEditor extends Control {
    private String text = "";
    private final List<InputFocusListener> inputFocusListeners = new ArrayList<>();

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void addInputFocusListener(InputFocusListener listener) {
        inputFocusListeners.add(listener);
    }

    public List<InputFocusListener> getInputFocusListeners() {
        return inputFocusListeners;
    }
}
