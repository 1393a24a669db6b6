// Stand-in for the host platform's log factory: logs through slf4j.
package kd.bos.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogFactory {
    public static Log getLog(Class<?> clazz) {
        return getLog(clazz.getName());
    }

    public static Log getLog(String name) {
        Logger logger = LoggerFactory.getLogger(name);
        return new Log() {
            @Override
            public void info(String msg) {
                logger.info(msg);
            }

            @Override
            public void info(String format, Object... args) {
                logger.info(format, args);
            }

            @Override
            public void error(String msg, Throwable t) {
                logger.error(msg, t);
            }

            @Override
            public void error(String format, Object... args) {
                logger.error(format, args);
            }

            @Override
            public void error(Throwable t) {
                logger.error(String.valueOf(t.getMessage()), t);
            }

            @Override
            public void warn(String format, Object... args) {
                logger.warn(format, args);
            }

            @Override
            public void warn(Throwable t) {
                logger.warn(String.valueOf(t.getMessage()), t);
            }

            @Override
            public void debug(String format, Object... args) {
                logger.debug(format, args);
            }

            @Override
            public void debug(Throwable t) {
                logger.debug(String.valueOf(t.getMessage()), t);
            }

            @Override
            public boolean isDebugEnabled() {
                return logger.isDebugEnabled();
            }
        };
    }
}
