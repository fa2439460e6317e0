// Stand-in of the host platform (kd.bos): a logger.
package kd.bos.logging;

public interface Log {
    void info(String message);

    void error(String message);
}
