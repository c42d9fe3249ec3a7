/*
 * Stand-in for Monterey's logging API, not Monterey itself: written from what TeldeFen calls.
 */
package monterey.logging;

import java.util.logging.Level;

/**
 * A java.util.logging logger with trace/debug/warn/error levels; a message with arguments is
 * formatted with "%s" or "{}" place-holders.
 */
public class Logger extends java.util.logging.Logger {

    protected Logger(String name) {
        super(name, null);
    }

    public boolean isTraceEnabled() {
        return isLoggable(Level.FINEST);
    }

    public boolean isDebugEnabled() {
        return isLoggable(Level.FINE);
    }

    public void trace(String message, Object... args) {
        logAt(Level.FINEST, null, message, args);
    }

    public void debug(String message, Object... args) {
        logAt(Level.FINE, null, message, args);
    }

    public void warn(String message, Object... args) {
        logAt(Level.WARNING, null, message, args);
    }

    public void warn(Throwable t, String message, Object... args) {
        logAt(Level.WARNING, t, message, args);
    }

    public void error(String message, Object... args) {
        logAt(Level.SEVERE, null, message, args);
    }

    public void error(Throwable t, String message, Object... args) {
        logAt(Level.SEVERE, t, message, args);
    }

    private void logAt(Level level, Throwable t, String message, Object... args) {
        if (isLoggable(level)) {
            logp(level, getName(), null, args.length == 0 ? message : String.format(message.replace("{}", "%s"), args), t);
        }
    }
}
