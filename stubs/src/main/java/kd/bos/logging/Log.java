// Stand-in for the platform class kd.bos.logging.Log: the platform's logger, written to SLF4J.
package kd.bos.logging;

import org.slf4j.Logger;

public class Log {

    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    // SLF4J takes a last Throwable argument as the exception to print
    public void info(String msg, Object... args) {
        logger.info(msg, args);
    }

    public void warn(String msg, Object... args) {
        logger.warn(msg, args);
    }

    public void error(String msg, Object... args) {
        logger.error(msg, args);
    }

    public void warn(Throwable t) {
        logger.warn(t.getMessage(), t);
    }

    public void error(Throwable t) {
        logger.error(t.getMessage(), t);
    }
}
