// Stand-in of the host platform (kd.bos): the look of a message.
package kd.bos.form;

public enum MessageTypes { Default }
