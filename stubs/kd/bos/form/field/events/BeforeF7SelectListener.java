// Stand-in of the host platform (kd.bos): hears a lookup about to open on a basedata field.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent event);
}
