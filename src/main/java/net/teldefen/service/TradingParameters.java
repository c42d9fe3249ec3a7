/*
 * Holds the order-book update depth for one handler; the default comes from a system property read
 * once when the class loads.
 */
package net.teldefen.service;

import net.teldefen.data.TeldeFenLoggers;

public class TradingParameters {
	
	/**
	 * Stays -1 when the property is absent or does not parse.
	 */
	private static int UPDATE_DEPTH_DEFAULT = -1;
	public static boolean UPDATE_DEPTH_COMMAND_LINE_SET = false;
	
	static {
		final String depthString = System.getProperty("dmnx.orderbook.update.depth");
		if (depthString != null) {
			try {
				UPDATE_DEPTH_DEFAULT = Integer.parseInt(depthString);
				// Set only after a successful parse, so a value such as "abc" throws, is logged,
				// and leaves both the default and the flag unchanged.
				UPDATE_DEPTH_COMMAND_LINE_SET = true;
				TeldeFenLoggers.TELDEFEN.info("OrderBookUpdate using manually set depth limit of " + UPDATE_DEPTH_DEFAULT);
			}
			catch (Exception e) {
				TeldeFenLoggers.TELDEFEN.error("OrderBookUpdate ignoring invalid manual depth limit '" + depthString + "': " + e);
			}
		}
	}
	
	/**
	 * Each new instance starts from the default loaded at class load time.
	 */
	private int updateDepth = UPDATE_DEPTH_DEFAULT;
	
	public int getUpdateDepth() {
		return updateDepth;
	}
	
	public void setUpdateDepth(int updateDepth) {
		this.updateDepth = updateDepth;
	}
	
}
