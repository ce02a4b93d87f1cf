// Stand-in for the platform class kd.bos.logging.LogFactory: hands out a Log over SLF4J.
package kd.bos.logging;

import org.slf4j.LoggerFactory;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new Log(LoggerFactory.getLogger(clazz));
    }
}
