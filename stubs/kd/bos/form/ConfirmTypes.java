// Stand-in of the host platform (kd.bos): the look of a confirm.
package kd.bos.form;

public enum ConfirmTypes { Default }
