// Stand-in of the host platform (kd.bos): the buttons of a confirm.
package kd.bos.form;

public enum MessageBoxOptions { OKCancel, YesNo, YesNoCancel }
