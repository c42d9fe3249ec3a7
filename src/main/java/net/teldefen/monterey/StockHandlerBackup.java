package net.teldefen.monterey;

import com.cloudsoftcorp.monterey.network.api.SegmentStateBackup;
import com.cloudsoftcorp.monterey.network.api.SenderReference;
import com.cloudsoftcorp.monterey.network.api.StateBackup;

import java.io.Serializable;

import net.teldefen.data.action.BroadcastRequest;
import net.teldefen.data.action.CancelAllOrders;
import net.teldefen.data.action.Order;
import net.teldefen.data.response.OrderUpdate;
import net.teldefen.service.OrderBook;

/**
 * This {@link SegmentStateBackup} implementation acts as a non-interacting backup for the
 * book data necessary to restore an order-book should the primary fail.
 */
public class StockHandlerBackup extends StockHandler implements SegmentStateBackup {

	// ---------------------------------------------------------
	// Implement SegmentStateBackup to receive events from primary
	// ---------------------------------------------------------
	
	public Serializable getState() {
		// The state is the order book itself, and initialize casts it back to OrderBook, so both
		// must keep that type.
		return bookManager.getOrderBook();
	}

	public void initialize(String segment, Serializable stateToResume) {
		// Resumed state that is not an OrderBook throws ClassCastException here.
		super.initialize(segment, (OrderBook)stateToResume);
	}

	/**
	 * Checkpoints and deltas are ignored, so the book tracks the primary only through mediated
	 * messages.
	 */
	public void onCheckpoint(Serializable state) {
	}

	public void onDelta(StateBackup.StateDelta delta) {
	}

	/**
	 * Replays the primary's messages through the same handlers. Since broadcast and send do
	 * nothing here, the replay yields no output, and unlisted types are dropped.
	 */
	public void onMediation(SenderReference sender, Object data) {
		if (data instanceof Order) {
			onOrder((Order)data, sender);
		} else if (data instanceof OrderUpdate) {
			onOrderUpdate((OrderUpdate) data, sender);
		} else if (data instanceof CancelAllOrders) {
			onCancelAllOrders((CancelAllOrders)data, sender);
		} else if (data instanceof BroadcastRequest) {
			// ignored
		}
	}
	
	@Override
	public String toString() {
		return "StockHandlerBackup["+getStock()+"]";
	}

	@Override
	protected void broadcast(Serializable message) {
		// don't broadcast from backup
	}

	@Override
	protected void send(SenderReference sender, Serializable message) {
		// don't send from backup
	}

	public void shutdown() {
	}

}
