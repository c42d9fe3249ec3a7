/*
 * Services one stock's order book by passing new orders, order updates and cancel-all requests to
 * a BookManager, then replying to the requester through the abstract send and publishing book
 * snapshots through the abstract broadcast. initialize must run before any handler, because it
 * creates the BookManager that every handler uses. The three handlers are synchronized, so the
 * book, the activity counters and the last-broadcast snapshot change one request at a time. When
 * trace logging is on, a background task logs and resets those counters every ten seconds until
 * stopLogging.
 */
package net.teldefen.service;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import monterey.actor.ActorRef;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;

import net.teldefen.data.TeldeFenLoggers;
import net.teldefen.data.OrderStatus;
import net.teldefen.data.OrderType;
import net.teldefen.data.RequestSequenceException;
import net.teldefen.data.action.CancelAllOrders;
import net.teldefen.data.action.Order;
import net.teldefen.data.response.InvalidOrderException;
import net.teldefen.data.response.InvalidUpdateException;
import net.teldefen.data.response.OrderBookUpdate;
import net.teldefen.data.response.OrderUpdate;
import net.teldefen.data.response.Trade;

public abstract class StockHandler {

	private static final Logger LOG = new LoggerFactory()
			.getLogger(StockHandler.class);
	/**
	 * Null until initialize runs, and every handler and the summary dereference it.
	 */
	protected BookManager bookManager;
	/**
	 * Holds the snapshot last sent by broadcastUpdatedOrderBook, so an unchanged book is not sent
	 * again.
	 */
	private OrderBookUpdate lastOrderBookUpdate;
	/**
	 * Volatile so that the unsynchronized first check in getTradingParameters sees a fully
	 * configured object.
	 */
	private volatile TradingParameters tradingParams;
	private int numRequests;
	private int numOrders;
	private int numTrades;
	private int numBookUpdateBroadcasts;
	private ActorRef stock;
	/**
	 * Volatile so that a thread calling isInitialized sees the flag, which is set only after the
	 * BookManager exists.
	 */
	private volatile boolean initialized;

	protected abstract void send(ActorRef recipient, Serializable message);

	protected abstract void broadcast(Serializable message);

    protected void initialize(ActorRef stock, OrderBook stateToResume) {
		this.stock = stock;
		this.bookManager = new BookManager(stock, stateToResume);
		TeldeFenLoggers.TELDEFEN_MEDIATOR.trace("commencing "+this.getClass().getSimpleName()+":"+stock+" with state "+stateToResume);
		initialized = true;
	}

	protected void setStock(ActorRef stock) {
		this.stock = stock;
	}

	protected boolean isInitialized() {
		return initialized;
	}

	/**
	 * The book is matched first, then the sender gets an ACK, then each resulting trade is sent
	 * and the book is broadcast. Inverted-market rejections are logged only at trace level, other
	 * invalid orders as warnings; both are rejected. A sequence error is also sent back to the
	 * sender as the exception itself.
	 */
	protected synchronized void onOrder(Order order, ActorRef sender) {
		if (LOG.isTraceEnabled()) {
			LOG.trace(this + " servicing " + order);
		}
		try {
			numRequests++;
			numOrders++;
			// Recorded on the order so that acknowledgeOrder and rejectOrder can reply through
			// getSenderRef.
			order.setSenderRef(sender);
			final List<Trade> trades = bookManager.handleOrder(order);
			// Sent before the trade loop, so the requester receives Accepted before any fills for
			// this order.
			acknowledgeOrder(order);
			for (Trade trade : trades) {
				numTrades++;
				// Each trade takes the next sequence number of its own trader, not the
				// requester's.
				trade.setSequenceNumber(bookManager
						.getNextSequenceNumber(trade.getTrader()));
				send(trade.getSenderRef(), trade);
			}
			broadcastUpdatedOrderBook();
		} catch (InvalidOrderException e) {
			if (e instanceof BookManager.InvertedMarketException) {
				if (LOG.isTraceEnabled()) {
					LOG.trace("InvertedMarketException at [svc-" + getStock() + "] ", e);
				}
			} else {
				LOG.warn(e, "Exception at [svc-" + getStock() + "] ", e);
			}
			rejectOrder(order, e);
		} catch (RequestSequenceException e) {
			LOG.error(e, "Exception at [svc-" + getStock() + "] ");
			rejectOrder(order, e);
			send(sender, e);
		}
	}

	protected synchronized void onOrderUpdate(OrderUpdate upd, ActorRef sender) {
		if (LOG.isTraceEnabled()) {
			LOG.trace(this + " servicing " + upd);
		}
		try {
			numRequests++;
			final OrderUpdate resp = bookManager.handleUpdate(upd);
			send(sender, resp);
			// A false result leaves the book as it was, so no broadcast is needed.
			if (resp.getResult()) {
				broadcastUpdatedOrderBook();
			}
		} catch (InvalidUpdateException e) {
			LOG.warn(e, "Exception at [svc-" + getStock() + "] ");
			rejectOrder(upd.getOrder(), e);
		} catch (RequestSequenceException e) {
			LOG.error(e, "Exception at [svc-" + getStock() + "] ");
			rejectOrder(upd.getOrder(), e);
			send(sender, e);
		}

	}

	protected synchronized void onCancelAllOrders(CancelAllOrders cxl, ActorRef sender) {
		if (LOG.isTraceEnabled()) {
			LOG.trace(this + " servicing " + cxl);
		}
		numRequests++;
		final List<OrderUpdate> updates = bookManager.cancelAllOrders(cxl);
		if (LOG.isTraceEnabled()) {
			LOG.trace(this + " cancelling " + updates.size() + " orders");
		}
		for (OrderUpdate update : updates) {
			// Every order removed by the cancel-all is reported to the sender as Expired.
			update.getOrder().setStatus(OrderStatus.Expired);
			send(sender, update);
		}
		// The request is echoed back last with its own sequence number, after all per-order
		// updates.
		cxl.setSequenceNumber(bookManager.getNextSequenceNumber(cxl
				.getTrader()));
		send(sender, cxl);
		broadcastUpdatedOrderBook();
	}

	private void acknowledgeOrder(Order order) {
		order.setStatus(OrderStatus.Accepted);
		OrderUpdate upd = bookManager.createOrderUpdate(order, "ACK", true);
		send(order.getSenderRef(), upd);
	}

	private void rejectOrder(Order order, Throwable cause) {
		order.setStatus(OrderStatus.Rejected);
		OrderUpdate upd = bookManager.createOrderUpdate(order,
				cause.getMessage(), false);
		send(order.getSenderRef(), upd);
	}

	private void broadcastUpdatedOrderBook() {
		OrderBookUpdate upd = new OrderBookUpdate(bookManager.getOrderBook(), getTradingParameters());
		// The first call always broadcasts because nothing was sent yet; later calls broadcast
		// only when the new snapshot differs under equals.
		if (lastOrderBookUpdate == null || !lastOrderBookUpdate.equals(upd)) {
			numBookUpdateBroadcasts++;
			lastOrderBookUpdate = upd;
			broadcast(upd);
		}
	}

	/**
	 * Sends whatever the book holds now, without the duplicate check, and leaves
	 * lastOrderBookUpdate and the counter untouched.
	 */
	protected void broadcastOrderBook() {
		OrderBookUpdate upd = new OrderBookUpdate(bookManager.getOrderBook(), getTradingParameters());
		broadcast(upd);
	}

	public ActorRef getStock() {
		return stock;
	}
	
	/**
	 * Double-checked lazy setup: configureTradingParameters runs at most once, and the field is
	 * assigned only after configuration, so no caller sees a half-set object.
	 */
	private TradingParameters getTradingParameters() {
		if (tradingParams != null) {
			return tradingParams;
		}
		else {
			synchronized(this) {
				if (tradingParams != null) {
					return tradingParams;
				}
				else {
					TradingParameters params = new TradingParameters();
					configureTradingParameters(params);
					tradingParams = params;
					return tradingParams;
				}
			}
		}
	}
	
	/**
	 * Subclasses may override this; without a depth system property the update depth becomes 1
	 * instead of the loaded default.
	 */
	protected void configureTradingParameters(TradingParameters params) {
		if (!TradingParameters.UPDATE_DEPTH_COMMAND_LINE_SET) {
			// unless a depth was given on the command line, default to a single entry
			params.setUpdateDepth(1);
		}
	}
	
	private ExecutorService es = Executors.newSingleThreadExecutor();
	
	/**
	 * The check happens once, when logging starts; the loop sleeps ten seconds, logs, and ends
	 * when the thread is interrupted.
	 */
	protected void startLogging() {
		if (TeldeFenLoggers.TELDEFEN_MEDIATOR.isTraceEnabled()) {
			es.execute(new Runnable() {
				public void run() {
					try {
						while (!Thread.currentThread().isInterrupted()) {
							Thread.sleep(10000L);
							logAndClearActivitySummary();
						}
					}
					catch (InterruptedException e) {
					}
				}				
			});
		}
	}
	
	protected void stopLogging() {
		if (!es.isTerminated()) {
			// shutdownNow interrupts the sleeping task, and one final summary covers activity
			// since the last report.
			es.shutdownNow();
			logAndClearActivitySummary();
		}
	}
	
	private synchronized void logAndClearActivitySummary() {
		if (TeldeFenLoggers.TELDEFEN_MEDIATOR.isTraceEnabled()) {
			String summary = this + " handled " + numRequests + " requests, of which " 
				  + numOrders + " orders, "
				  + numTrades + " trades, "
				  + "and " + numBookUpdateBroadcasts + " requiring order book updates; "
				  + "book " 
				  + sizeOf(bookManager.getOrderBook().getDepthOfBook(OrderType.BUY)) + "/" +  briefOf(bookManager.getOrderBook().getTopOfBook(OrderType.BUY)) + "/" +  briefOf(bookManager.getOrderBook().getTopOfBook(OrderType.SELL)) + "/" 
				  +  sizeOf(bookManager.getOrderBook().getDepthOfBook(OrderType.SELL));
			TeldeFenLoggers.TELDEFEN_MEDIATOR.trace(summary);
			// Counters are reset only when trace is enabled; otherwise they keep accumulating.
			numBookUpdateBroadcasts = 0;
			numTrades = 0;
			numOrders = 0;
			numRequests = 0;
		}
	}
	
	private static String briefOf(Order topOfBook) {
		return topOfBook == null ? "none" : topOfBook.getSize() + "@" + topOfBook.getPrice();
	}

	private static int sizeOf(List<Order> depthOfBook) {
		return depthOfBook == null ? 0 : depthOfBook.size();
	}
	
	
}
