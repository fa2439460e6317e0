// Stand-in of the host platform (kd.bos): loggers, handed on to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands messages to java.util.logging: info at FINE, error at WARNING.
 */
public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            @Override
            public void info(String message) {
                logger.log(Level.FINE, message);
            }

            @Override
            public void error(String message) {
                logger.log(Level.WARNING, message);
            }
        };
    }
}
