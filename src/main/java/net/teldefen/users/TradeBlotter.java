package net.teldefen.users;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.teldefen.data.TeldeFenLoggers;
import net.teldefen.data.action.Order;
import net.teldefen.data.response.Trade;

/**
 * A session's own copy of an order it sent: its state as the responses come back, its trades,
 * and the time from the last request on it to the last response.
 */
public class TradeBlotter extends Order {

	private static final long serialVersionUID = 1L;

	private final boolean tracer;
	private final List<Trade> trades = new ArrayList<Trade>();
	/**
	 * Starts at construction time. setSend restarts it when a cancel is sent, so the round trip
	 * measures the latest request.
	 */
	private long send = System.currentTimeMillis();
	/**
	 * -1 means no response yet; getRoundTripTime then returns -1.
	 */
	private long recv = -1;

	public TradeBlotter(Order order) {
		super(order);
		// Fixed at construction from the class of the order copied.
		this.tracer = order instanceof Order.Trace;
	}

	public void setSend(Date send) {
		this.send = send.getTime();
	}

	public void setRecv(long recv, boolean log) {
		this.recv = recv;
		if (log)
			TeldeFenLoggers.TELDEFEN_CLIENT.info(this + " round trip " + getRoundTripTime() + "ms");
	}

	public long getRoundTripTime() {
		return recv < 0 ? -1 : recv - send;
	}

	public boolean wasTracer() {
		return tracer;
	}

	public void addTrade(Trade trade) {
		trades.add(trade);
	}
}
