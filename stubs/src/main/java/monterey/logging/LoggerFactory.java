/*
 * Stand-in for Monterey's logging API, not Monterey itself: written from what TeldeFen calls.
 */
package monterey.logging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.LogManager;

/**
 * Hands out one {@link Logger} per name, registered with java.util.logging so that its
 * configuration applies.
 */
public class LoggerFactory {
    private static final Map<String, Logger> LOGGERS = new ConcurrentHashMap<String, Logger>();

    public Logger getLogger(Class<?> type) {
        return getLogger(type.getName());
    }

    public Logger getLogger(String name) {
        return LOGGERS.computeIfAbsent(name, n -> {
            Logger logger = new Logger(n);
            LogManager.getLogManager().addLogger(logger);
            return logger;
        });
    }
}
