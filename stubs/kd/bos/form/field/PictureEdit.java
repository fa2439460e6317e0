// Stand-in of the host platform (kd.bos): a picture field.
package kd.bos.form.field;

public class PictureEdit extends FieldEdit {
}
