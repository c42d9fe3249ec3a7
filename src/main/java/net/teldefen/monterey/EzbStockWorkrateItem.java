/*
 * Reports the sell-book and buy-book depths of one segment as a workrate item whose name is a
 * fixed prefix, a dot and the segment. The values are set once by the constructor and never change
 * afterwards. The rollable copy is a new instance with the same three values, and merging or
 * scaling leaves it unchanged.
 */
package net.teldefen.monterey;

import com.cloudsoftcorp.monterey.control.workrate.api.WorkrateItem;

public class EzbStockWorkrateItem 
		implements 
			WorkrateItem, 
			WorkrateItem.WorkrateItemToRollable, 
			WorkrateItem.WorkrateItemRollable {

	private static final long serialVersionUID = -8733089889983933453L;

	public static final String NAME_PREFIX = "net.teldefen.monterey.workrateitems.stock";

	private String segment;
	private int depthOfSellBook;
	private int depthOfBuyBook;
	
	public EzbStockWorkrateItem(String segment, int depthOfSellBook, int depthOfBuyBook) {
		this.segment = segment;
		this.depthOfSellBook = depthOfSellBook;
		this.depthOfBuyBook = depthOfBuyBook;
	}
	
	/**
	 * Leaves segment null and both depths zero; getName on such an instance ends in ".null"
	 * through string concatenation.
	 */
	private  EzbStockWorkrateItem() {
	}
	
	/** @see com.cloudsoftcorp.monterey.control.workrate.api.WorkrateItem#getName() */
	public String getName() {
		// For segment "ABC" this yields NAME_PREFIX + ".ABC", so each segment reports under its
		// own name.
		return NAME_PREFIX+"."+segment;
	}

	public int getDepthOfSellBook() {
		return depthOfSellBook;
	}
	
	public int getDepthOfBuyBook() {
		return depthOfBuyBook;
	}
	
	/**
	 * @see com.cloudsoftcorp.monterey.control.workrate.api.WorkrateItem.WorkrateItemToRollable#createRollableCopy()
	 */
	@Override public WorkrateItemRollable createRollableCopy() {
		// The copy is a separate instance carrying the same segment and depths, so the depths it
		// reports match this item's.
		return new EzbStockWorkrateItem(segment, depthOfSellBook, depthOfBuyBook); 
	}

	/**
	 * Merging keeps this item's own depths; the target and its weight are ignored.
	 */
	@Override
	public void merge(WorkrateItem target, double targetWeight) {
		// nothing to merge
	}
	
	/**
	 * The depths are counts, not rates, so stretching the measured duration does not change them.
	 */
	@Override public void scale(double durationExtensionFactor) {
		// constant, does not need scaling
	}

}
