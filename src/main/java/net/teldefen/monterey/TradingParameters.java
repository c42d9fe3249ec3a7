/*
 * Holds a mutable order-book update depth per instance. Each new instance starts from a class-wide
 * default, which the static block reads once from a system property at class load.
 */
package net.teldefen.monterey;

import net.teldefen.data.TeldeFenLoggers;

public class TradingParameters {
    /**
     * Left at -1 when the property is absent or invalid; it is not final because the static block
     * may overwrite it.
     */
    private static int UPDATE_DEPTH_DEFAULT = -1;
    public static boolean UPDATE_DEPTH_COMMAND_LINE_SET = false;

    private int updateDepth = UPDATE_DEPTH_DEFAULT;
    
    static {
        String depthString = System.getProperty("dmnx.orderbook.update.depth");
        if (depthString != null) {
            try {
                // If parseInt throws, the default stays -1 and the flag stays false.
                UPDATE_DEPTH_DEFAULT = Integer.parseInt(depthString);
                UPDATE_DEPTH_COMMAND_LINE_SET = true;
                TeldeFenLoggers.TELDEFEN.info("OrderBookUpdate using manually set depth limit of " + UPDATE_DEPTH_DEFAULT);
            } catch (Exception ex) {
                TeldeFenLoggers.TELDEFEN.severe("OrderBookUpdate ignoring invalid manual depth limit '" 
                        + depthString + "': " + ex);
            }
        }
    }

    public int getUpdateDepth() { 
        return this.updateDepth; 
    }
    
    public void setUpdateDepth(int i) {
        this.updateDepth = i;
    }
    
}
