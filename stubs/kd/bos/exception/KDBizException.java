// Stand-in of the host platform (kd.bos): a business error; the platform shows its message to the user.
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    public KDBizException(String message) {
        super(message);
    }
}
