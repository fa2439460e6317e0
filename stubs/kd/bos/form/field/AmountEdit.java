// Stand-in of the host platform (kd.bos): an amount field.
package kd.bos.form.field;

public class AmountEdit extends FieldEdit {
}
