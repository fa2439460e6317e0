// Stand-in of the host platform (kd.bos): a drop-down field.
package kd.bos.form.field;

public class ComboEdit extends FieldEdit {
}
