/*
 * Holds the shared loggers for the net.teldefen namespace and a helper that joins logger names
 * with dots.
 */
package net.teldefen.data;

import monterey.logging.Logger;
import monterey.logging.LoggerFactory;

public class TeldeFenLoggers
{
    public static final Logger TELDEFEN = new LoggerFactory().getLogger("net.teldefen");
    public static final Logger TELDEFEN_CLIENT = new LoggerFactory().getLogger("net.teldefen.user");
    public static final Logger TELDEFEN_MEDIATOR = new LoggerFactory().getLogger("net.teldefen.service");

    /**
     * A null or empty base returns suffix unchanged; base "a." and base "a" both give "a.b" for
     * suffix "b".
     */
    protected static String append(String base, String suffix)
    {
        if (base == null || base.length() == 0)
            return suffix;
        
        if (base.endsWith("."))
            return base + suffix;
        else
            return base + '.' + suffix;
    }
}
