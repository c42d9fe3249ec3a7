/*
 * Applies order, order-update and cancel-all requests for one stock to a BookManager, and answers
 * through the abstract send and broadcast. It acknowledges or rejects each order, sends each
 * resulting trade with a per-trader sequence number, and broadcasts an order book snapshot after
 * book changes. initialize must run before any handler, because it creates the BookManager every
 * handler uses. Handlers run under this object's monitor and bump activity counters, which a
 * periodic logging thread reports and resets.
 */
package net.teldefen.monterey;

import com.cloudsoftcorp.monterey.network.api.SenderReference;
import com.cloudsoftcorp.util.Loggers;
import com.cloudsoftcorp.util.proc.CloudsoftThreadFactory;

import java.io.Serializable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import monterey.actor.ActorRef;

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
import net.teldefen.service.BookManager;
import net.teldefen.service.OrderBook;
import net.teldefen.service.TradingParameters;

/**
 * Business logic to handle single-stock requests: which message types lead to book updates; when is an order
 * acknowledged or rejected; which trades are sent as a result of book updates.
 * The actual send/broadcast interactions are left to subtypes.
 */
public abstract class StockHandler {

	private static final Logger LOG = Loggers.getLogger(StockHandler.class);

	protected BookManager bookManager; 
	/**
	 * Last snapshot broadcast by broadcastUpdatedOrderBook, compared by equals to suppress
	 * repeats; null until the first broadcast, so the first one always goes out.
	 */
	private OrderBookUpdate lastOrderBookUpdate;

	/**
	 * Volatile so the unsynchronized first check in getTradingParameters sees a fully built
	 * instance once it is published.
	 */
	private volatile TradingParameters tradingParams;
	
	// ----------------------------------------------------------------------
	//        activity statistics
	// ----------------------------------------------------------------------
	private int numRequests;
	/**
	 * These counters are incremented inside synchronized handlers and zeroed in
	 * logAndClearActivitySummary, which also locks this, so a reset never interleaves with an
	 * update.
	 */
	private int numOrders;
	private int numTrades;
	private int numBookUpdateBroadcasts;
	/**
	 * Periodic summary thread; stays null if FINE logging was off when startLogging ran, and is
	 * set back to null by stopLogging.
	 */
	private Thread logThread;

	private String segment;
	
	
	/**
	 * stateToResume is handed to the new BookManager, which uses the segment name as its actor
	 * reference.
	 */
	protected void initialize(String segment, OrderBook stateToResume) {
		this.segment = segment;
		this.bookManager = new BookManager(new ActorRef(segment), stateToResume);
		TeldeFenLoggers.TELDEFEN_MEDIATOR.fine("commencing "+this.getClass().getSimpleName()+":"+segment+" with state "+stateToResume);
	}

	// ---------------------------------------------------------
	//            Mediation handlers
	// ---------------------------------------------------------

	protected synchronized void onOrder(Order order, SenderReference sender) {
		if (LOG.isLoggable(Level.FINER)) LOG.finer(this+" servicing "+order);
		try {
			numRequests++;
			numOrders++;
			// The sender is stored on the order so acknowledgeOrder and rejectOrder can address
			// the reply later through getSenderRef.
			order.setSenderRef(sender);
			// If handleOrder throws, no acknowledgement, trades or broadcast follow; the catch
			// blocks reject the order instead.
			List<Trade> trades = bookManager.handleOrder(order);
			// The acknowledgement goes out before any trades, so the order's sender sees ACK
			// first.
			acknowledgeOrder(order);
			for (Trade trade : trades) {
				numTrades++;
				// Each trade goes to the sender reference stored on that trade, stamped with the
				// next sequence number for its trader.
				trade.setSequenceNumber(bookManager.getNextSequenceNumber(trade.getTrader()));
				send((SenderReference) trade.getSenderRef(), trade);
			}
			broadcastUpdatedOrderBook();
		} catch (InvalidOrderException e) {
			// An inverted market is logged only at FINER, other invalid orders at WARNING; either
			// way the order is rejected.
			LOG.log( (e instanceof BookManager.InvertedMarketException) ? Level.FINER : Level.WARNING,
					"Exception at [svc-"+getStock()+"] ", e);
			rejectOrder(order, e);
		} catch (RequestSequenceException e) {
			LOG.log(Level.SEVERE, "Exception at [svc-"+getStock()+"] ", e);
			rejectOrder(order, e);
			// A sequence error also goes back raw to the sender, in addition to the rejected-order
			// update.
			send(sender, e);
		}
	}

	protected synchronized void onOrderUpdate(OrderUpdate upd, SenderReference sender) {
		if (LOG.isLoggable(Level.FINER)) LOG.finer(this+" servicing "+upd);
		try {
			numRequests++;
			OrderUpdate resp = bookManager.handleUpdate(upd);
			// The update result is sent whether it succeeded or not, but only a successful update
			// triggers a broadcast.
			send(sender, resp);
			if (resp.getResult()) {
				broadcastUpdatedOrderBook();
			}
		} catch (InvalidUpdateException e) {
			LOG.log(Level.WARNING, "Exception at [svc-"+getStock()+"] ", e);
			// A failed update rejects the order it wraps, using the exception message as the reply
			// text.
			rejectOrder(upd.getOrder(), e);
		} catch (RequestSequenceException e) {
			LOG.log(Level.SEVERE, "Exception at [svc-"+getStock()+"] ", e);
			rejectOrder(upd.getOrder(), e);
			send(sender, e);
		}
	}

	protected synchronized void onCancelAllOrders(CancelAllOrders cxl, SenderReference sender) {
		if (LOG.isLoggable(Level.FINER)) LOG.finer(this+" servicing "+cxl);
		numRequests++;
		List<OrderUpdate> updates = bookManager.cancelAllOrders(cxl);
		if (LOG.isLoggable(Level.FINE)) LOG.fine(this+" cancelling "+updates.size()+" orders");
		for (OrderUpdate update : updates) {
			// Every cancelled order is marked Expired before its update is sent to the requester.
			update.getOrder().setStatus(OrderStatus.Expired);
			send(sender, update);
		}
		// The cancel-all request itself is echoed back, after the individual updates, as the
		// acknowledgement with the trader's next sequence number.
		cxl.setSequenceNumber(bookManager.getNextSequenceNumber(cxl.getTrader()));
		send(sender, cxl);
		broadcastUpdatedOrderBook();
	}

	// ---------------------------------------------------------
	//               	  Order ACK/reject
	// ---------------------------------------------------------

	private void acknowledgeOrder(Order order) {
		order.setStatus(OrderStatus.Accepted);
		OrderUpdate upd = bookManager.createOrderUpdate(order, "ACK", true);
		send((SenderReference) order.getSenderRef(), upd);
	}

	private void rejectOrder(Order order, Throwable cause) {
		order.setStatus(OrderStatus.Rejected);
		OrderUpdate upd = bookManager.createOrderUpdate(order, cause.getMessage(), false);
		send((SenderReference) order.getSenderRef(), upd);
	}

	// ---------------------------------------------------------
	//               Broadcast orderbook conditionally
	// ---------------------------------------------------------

	private void broadcastUpdatedOrderBook() {
		OrderBookUpdate upd = new OrderBookUpdate(bookManager.getOrderBook(), getTradingParameters());
		// If two requests in a row leave an equal book, say a rejected order, the second snapshot
		// equals the stored one and nothing is broadcast.
		if (lastOrderBookUpdate==null || !lastOrderBookUpdate.equals(upd)) {
			numBookUpdateBroadcasts++;
			lastOrderBookUpdate = upd;
			broadcast(upd);
		}
	}

	/**
	 * Unlike broadcastUpdatedOrderBook, this always sends and does not update lastOrderBookUpdate.
	 */
	protected void broadcastOrderBook() {
		OrderBookUpdate upd = new OrderBookUpdate(bookManager.getOrderBook(), getTradingParameters());
		broadcast(upd);
	}

	// ---------------------------------------------------------
	//               Provide message info
	// ---------------------------------------------------------

	public String getStock() {
		return segment;
	}

	/**
	 * Double-checked lazy initialization: the parameters are built once under the lock, then read
	 * without locking.
	 */
	private TradingParameters getTradingParameters() {
		if (tradingParams != null) return tradingParams;
		synchronized (this) {
			if (tradingParams != null) return tradingParams;
			TradingParameters params = new TradingParameters();
			configureTradingParameters(params);
			tradingParams = params;
			return tradingParams;
		}
	}

	/**
	 * Sets the update depth to 1 unless it was given on the command line; subclasses override this
	 * to choose other depths.
	 */
	protected void configureTradingParameters(TradingParameters params) {
		if (!TradingParameters.UPDATE_DEPTH_COMMAND_LINE_SET) {
			params.setUpdateDepth(1);
		}
	}

	// ---------------------------------------------------------
	//               Uniform commands
	// ---------------------------------------------------------
	
	protected abstract void send(SenderReference sender, Serializable message);
	protected abstract void broadcast(Serializable message);

	// ---------------------------------------------------------
	//               Logging thread
	// ---------------------------------------------------------
	
	protected void startLogging() {
		// The thread is created only if FINE logging is enabled at this moment; enabling it later
		// has no effect until the next start.
		if (TeldeFenLoggers.TELDEFEN_MEDIATOR.isLoggable(Level.FINE)) {
			logThread = CloudsoftThreadFactory.createThreadRunningPeriodically("stock-logger", new Runnable() {
				public void run() {
					logAndClearActivitySummary();
				}
			}, 10000, true, false);
		}
	}

	protected void stopLogging() {
		if (logThread != null) {
			logThread.interrupt();
			logThread = null;
			// After the thread is interrupted, one last summary covers activity since the previous
			// report.
			logAndClearActivitySummary();
		}
	}
	
	/**
	 * Synchronized so the summary and the reset see a consistent set of counts; counters are
	 * cleared only when FINE is enabled, so otherwise they keep growing.
	 */
	private synchronized void logAndClearActivitySummary() {
		if (TeldeFenLoggers.TELDEFEN_MEDIATOR.isLoggable(Level.FINE)) {
			String summary = this+" handled "+numRequests+" requests, of which " 
					+ numOrders+" orders, " + numTrades+" trades, " +"and "
					+ numBookUpdateBroadcasts+" requiring order book updates; " 
					+ "book "
					+sizeOf(bookManager.getOrderBook().getDepthOfBook(OrderType.BUY))+"/"
					+briefOf(bookManager.getOrderBook().getTopOfBook(OrderType.BUY))+"/"
					+briefOf(bookManager.getOrderBook().getTopOfBook(OrderType.SELL))+"/"
					+sizeOf(bookManager.getOrderBook().getDepthOfBook(OrderType.SELL));

			TeldeFenLoggers.TELDEFEN_MEDIATOR.fine(summary);

			numBookUpdateBroadcasts = 0;
			numTrades = 0;
			numOrders = 0;
			numRequests = 0;
		}
	}

	private static String briefOf(Order topOfBook) {
		return (topOfBook==null) ? "none" : topOfBook.getSize() + "@" + topOfBook.getPrice();
	}
	
	private static int sizeOf(List<Order> depthOfBook) {
		// A null depth list counts as zero orders.
		return (depthOfBook==null) ? 0 : depthOfBook.size();
	}
	
}
