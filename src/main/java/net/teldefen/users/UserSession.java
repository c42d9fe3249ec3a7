/*
 * Tracks one user's orders per stock, sends new orders, cancels and cancel-all requests through
 * the gateway, and checks incoming trades and order updates against locally kept blotters.
 * Blotters live in a two-level concurrent map keyed by stock and then by order reference, and each
 * outbound order is recorded before it is sent. A cancel-all across stocks fills
 * outstandingCancelAllStocks, which blocks new orders and cancels until each stock's
 * acknowledgement removes it; the last removal calls cancelAllOrdersAck. The first mediation
 * service exception starts a cancel-all and then marks the session terminated. Updates that do not
 * fit the recorded state are reported through complain instead of being thrown.
 */
package net.teldefen.users;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import monterey.actor.ActorRef;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;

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

public class UserSession implements IUserSession {

	/**
	 * Default for the overloads that take no trace flag; when true, orders and cancel-alls are
	 * built as their Trace variants and each new order is logged at info level.
	 */
	public static boolean TRACE = false;
	private final static Logger LOG = new LoggerFactory().getLogger(UserSession.class);

	private final String user;
	protected TeldeFenGateway gateway;

	/**
	 * Set by the first mediation service exception; later exceptions are only logged, and
	 * cancelAllOrdersAck calls stop only while this is set.
	 */
	private boolean mediationServiceException = false;
	/**
	 * Checked before placing, cancelling by reference and cancel-all; set by
	 * sessionTerminated(Object) and after the first mediation service exception.
	 */
	public boolean sessionTerminated = false;	// semantics quite different from ..Active
	/**
	 * Stocks whose cancel-all acknowledgement has not yet arrived; while non-empty, new orders,
	 * cancels and further cancel-alls are refused. Additions and removals lock on the set itself.
	 */
	protected Set<ActorRef> outstandingCancelAllStocks = new HashSet<ActorRef>();

	/**
	 * Stock to (order reference to blotter); inner maps are created on demand and never removed
	 * from the outer map here, so every stock ever used takes part in a later cancel-all.
	 */
	private final ConcurrentHashMap<ActorRef, ConcurrentHashMap<String, TradeBlotter>> tradeBlotterByStock;

	/**
	 * Latest order book per stock; each update replaces the previous one whole.
	 */
	protected final Map<ActorRef, OrderBookUpdate> currentOrderBook;


	public UserSession(String user, TeldeFenGateway gateway) {
		LOG.trace("newEtradeMediationUser[usr-"+hashCode()+"] "+user+" Connecting to<"+gateway+">");
		this.user = user;
		this.gateway = gateway;
		this.tradeBlotterByStock = new ConcurrentHashMap<ActorRef, ConcurrentHashMap<String, TradeBlotter>>();
		this.currentOrderBook = new ConcurrentHashMap<ActorRef, OrderBookUpdate>();
	}

	public String getUserId() {
		return this.user;
	}


	public Order placeNewOrder(ActorRef stock, String refname, OrderType type, double price, long size) throws OrderProcessingException {
		return placeNewOrder(TRACE, stock, refname, type, price, size);
	}

	protected Order placeNewOrder(boolean trace, ActorRef stock, String orderRef, OrderType type, double price, long size) throws OrderProcessingException {

		if (sessionTerminated)
			throw new OrderProcessingException("Session terminated");

		if (!outstandingCancelAllStocks.isEmpty())
			throw new OrderProcessingException("Cannot submit order while cancelling orders");

		Order order;
		if (trace) {
			order = new Order.Trace(user, orderRef, stock, type, price, size);
			LOG.info("TRACE: "+order);
		}
		else {
			order = new Order(user, orderRef, stock, type, price, size);
			LOG.trace("Placing order: %s", order);
		}

		// Recording before sending lets an update that arrives straight back from the gateway find
		// its blotter; an earlier blotter with the same reference is replaced.
		recordOutboundOrder(orderRef, order);
		try {
			if (LOG.isTraceEnabled())
				LOG.trace(this+" placing order "+order);
			gateway.placeNewOrder(order);
		}
		catch (NullPointerException e) {
			final Map<String, TradeBlotter> tradeBlotter = getTradeBlotterForStock(stock, false);
			if (tradeBlotter != null) {
				if (LOG.isDebugEnabled())
					LOG.debug("Removing order %s for stock %s, on error placing new order: %s", orderRef, stock, e);
				tradeBlotter.remove(orderRef);
			}
			if (gateway == null)
				throw new OrderProcessingException("Session is ended");
			else
				throw new OrderProcessingException(e);
		}
		return order;
	}

	/**
	 * Creates the stock's blotter map if needed and stores a fresh TradeBlotter under orderRef.
	 */
	protected void recordOutboundOrder(final String orderRef, final Order order) {
		final ActorRef stock = order.getStock();
		final Map<String,TradeBlotter> tradeBlotter = getTradeBlotterForStock(stock, true);
		tradeBlotter.put(orderRef, new TradeBlotter(order));
		if (LOG.isTraceEnabled())
			LOG.trace("Recorded outbound order for stock %s, ref %s, order %s", stock, orderRef, order);
	}

	/**
	 * Looks up stock, then reference; a miss at either level raises InvalidOrderException, with
	 * the message telling which level was missing.
	 */
	public void cancelOrder(ActorRef stock, String orderRef) throws InvalidOrderException, OrderProcessingException {
		if (sessionTerminated)
			throw new OrderProcessingException("Session terminated");

		if (!outstandingCancelAllStocks.isEmpty())
			throw new OrderProcessingException("Cannot cancel order while cancelling orders");

		final Map<String, TradeBlotter> tradeBlotter = getTradeBlotterForStock(stock, false);
		if (tradeBlotter!=null) {
			final TradeBlotter blotter = tradeBlotter.get(orderRef);
			if (blotter != null)
				cancelOrder(blotter);
			else
				throw new InvalidOrderException("Order "+orderRef+" not found");
		}
		else
			throw new InvalidOrderException("Order "+orderRef+" not found (no blotter at all for stock "+stock+")");
	}

	/**
	 * testAndSetStatus moves atomically from the observed status to CancelPending, so of two
	 * concurrent cancels only one proceeds and the other gets the RACE exception.
	 */
	public void cancelOrder(TradeBlotter blotter) throws InvalidOrderException, OrderProcessingException {
		OrderStatus status = blotter.getStatus();
		if (!status.isActive())
			throw new InvalidOrderException("Order "+blotter+"("+status+") cannot be cancelled");
		if (!blotter.testAndSetStatus(status, OrderStatus.CancelPending))
			throw new InvalidOrderException("Order "+blotter+"("+blotter.getStatus()+"/"+status+") cannot be cancelled [RACE]");

		blotter.setSend(new Date());

		final Map<String, TradeBlotter> tradeBlotter = getTradeBlotterForStock(blotter.getStock(), true);
		// Re-inserts this blotter under its own reference, so the map holds this instance even if
		// the entry was replaced or removed after the lookup.
		tradeBlotter.put(blotter.getReference(), blotter);
		try {
			// A copy is sent, and its status is checked again in case the blotter changed between
			// the status switch and the copy.
			Order blotterCopy = new Order(blotter);
			if (!blotterCopy.getStatus().isCancelPending())
				throw new InvalidOrderException("Order "+blotter+"("+blotter.getStatus()+"/"+status+") cannot be cancelled [RACE]");
			if (LOG.isTraceEnabled())
				LOG.trace(this+" placing cancel "+blotter);
			gateway.updateOrder(new OrderUpdate(blotterCopy, null));
		}
		catch (NullPointerException e) {
			// Restoring the prior status lets the order be cancelled again after a failed send.
			blotter.setStatus(status);
			tradeBlotter.put(blotter.getReference(), blotter);
			if (gateway == null)
				throw new OrderProcessingException("Session is ended");
			else
				throw new OrderProcessingException(e);
		}
	}

	public void cancelAllOrdersAllStocks() throws OrderProcessingException {
		cancelAllOrdersAllStocks(TRACE);
	}

	/**
	 * Marks every known stock as outstanding before sending any request, so an acknowledgement
	 * arriving during the loop cannot empty the set early. Example: stocks A and B give {A, B};
	 * the ack for A leaves {B}; the ack for B empties it and calls cancelAllOrdersAck. With no
	 * stocks, the ack is called at once.
	 */
	public void cancelAllOrdersAllStocks(boolean trace) throws OrderProcessingException {

		if (sessionTerminated)
			throw new OrderProcessingException("Session terminated");

		if (!outstandingCancelAllStocks.isEmpty())
			throw new OrderProcessingException("Cannot cancel orders while cancelling orders");

		LOG.trace("Usr["+user+"] cancelling all orders ...");
		Set<ActorRef> stocks = new LinkedHashSet<ActorRef>();
		for (ActorRef s : tradeBlotterByStock.keySet())
			stocks.add(s);
		if (!stocks.isEmpty()) {
			synchronized(outstandingCancelAllStocks) {
				outstandingCancelAllStocks.addAll(stocks);
			}
			for (ActorRef stock : stocks)
				cancelAllOrdersInStock(trace, stock);
		}
		else
			cancelAllOrdersAck();
	}

	public void cancelAllOrdersInStock(ActorRef stock) {
		cancelAllOrdersInStock(TRACE, stock);
	}

	/**
	 * Checks no session flags. Called alone, the stock is not added to outstandingCancelAllStocks,
	 * so when no other cancel-all is pending its acknowledgement finds the set empty and calls
	 * cancelAllOrdersAck directly.
	 */
	public void cancelAllOrdersInStock(boolean trace, ActorRef stock) {
		try {
			if (LOG.isTraceEnabled())
				LOG.trace(this+" cancelling all in stock "+stock);
			if (trace)
				gateway.cancelAllOrders(new CancelAllOrders.Trace(user, stock));
			else
				gateway.cancelAllOrders(new CancelAllOrders(user, stock));
		}
		catch (NullPointerException e) {
			if (gateway == null)
				throw new OrderProcessingException("Session is ended");
			else
				throw new OrderProcessingException(e);
		}
	}

	@Override
	public void onTrade(Trade t) {
		onTradeInternal(t);
	}

	/**
	 * Fills apply only to Accepted, Partial or CancelPending blotters. Example: outstanding 100,
	 * trade of 40 leaves 60 and Partial; a trade of 60 then leaves 0 and Filled. A fill larger
	 * than the remainder gives a negative outstanding, which is not 0, so the status becomes
	 * Partial. Returns true only when the trade was applied; an unknown reference still creates
	 * the stock's map.
	 */
	protected boolean onTradeInternal(Trade t) {
		final String orderRef = t.getOrderReference();
		final Map<String, TradeBlotter> tradeBlotter = getTradeBlotterForStock(t.getStock(), true);
		final TradeBlotter blotter = tradeBlotter.get(orderRef);
		if (blotter==null) {
			complain(new InvalidUpdateException("Unknown order reference ID in trade at "+this+": "+orderRef));
			return false;
		}
		else if (blotter.getStatus().isAccepted() || blotter.getStatus().isPartial() || blotter.getStatus().isCancelPending()) {
			blotter.setOutstanding(blotter.getOutstanding()-t.getSize());
			if (blotter.getOutstanding()==0)
				blotter.setStatus(OrderStatus.Filled);
			else {
				blotter.setStatus(OrderStatus.Partial);
			}
			if (LOG.isTraceEnabled())
				LOG.trace(this+" received "+t+", its blotter now "+blotter);
			blotter.addTrade(t);
			tradeBlotter.put(orderRef, blotter);
			return true;
		}
		else {
			complain(new InvalidUpdateException("Order "+orderRef+" state mismatch: "+this+" received "+t+" in state "+blotter.getStatus()+" [ignoring trade]"));
			return false;
		}
	}

	@Override
	public void onOrderUpdate(OrderUpdate u) {
		onOrderUpdateInternal(u);
	}

	/**
	 * Looks up without creating maps and returns the updated blotter, or null when the update was
	 * dropped or complained about. A cancel-rejected update for an unknown order is dropped
	 * silently.
	 */
	protected Order onOrderUpdateInternal(OrderUpdate u) {
		long entry = -1;
		final String orderRef = u.getReference();
		Map<String, TradeBlotter> tradeBlotter = getTradeBlotterForStock(u.getStock(), false);
		TradeBlotter blotter = tradeBlotter==null ? null : tradeBlotter.get(orderRef);
		if (blotter==null) {
			if (u.getStatus().isCancelRejected())
				return null;
			if (tradeBlotter==null)
				LOG.warn("On order-update for stock %s, no tradeBlotter found; contenders are: %s", u.getStock(), tradeBlotterByStock.keySet());
			complain(new InvalidUpdateException(u+" cannot be processed: unknown order"+ (tradeBlotter==null ? " (no blotter for stock "+u.getStock()+")" : "")));
			return null;
		}
		else if (!u.getOrder().equals(blotter)) {
			complain(new InvalidUpdateException(u+" cannot be processed: identity mismatch"));
			return null;
		}
		OrderStatus status = u.getStatus();
		OrderStatus blotterStatus = blotter.getStatus();
		if (LOG.isTraceEnabled())
			LOG.trace(this+" received "+u+", its blotter was "+blotter);

		// Acceptance is valid only from Pending or CancelPending, and replaces CancelPending as
		// well.
		if (status.isAccepted()) {
			if (!blotterStatus.isPending() && !blotterStatus.isCancelPending()) {
				complain(new InvalidUpdateException(u+" cannot be processed: blotter state mismatch: "+blotter.getStatus()));
				return null;
			}
			blotter.setStatus(status);
			blotter.setRecv(System.currentTimeMillis(), false);
			tradeBlotter.put(orderRef, blotter);
			return blotter;
		}
		else if (u.getOrder().hasSameOutstanding(blotter) || u.getStatus().isCancelRejected()) {
			// Cancelled is valid from CancelPending or Partial; the entry is then removed, so
			// later trades or updates with this reference count as unknown.
			if (status.isCancelled()) {
				if (!blotterStatus.isCancelPending() && !blotterStatus.isPartial())
				{
					complain(new InvalidUpdateException(u+" cannot be processed: blotter state mismatch: "+blotter.getStatus()+" should be cancel pending or partial"));
					return null;
				}
				blotter.setStatus(status);
				blotter.setRecv(System.currentTimeMillis(), false);
				tradeBlotter.put(orderRef, blotter);
				tradeBlotter.remove(orderRef);
				if (LOG.isDebugEnabled())
					LOG.debug("Removed order %s for stock %s, staus is cancelled", orderRef, u.getStock());
				return blotter;
			}
			else if (status.isCancelRejected()) {
				// A cancel rejection is valid only against a Filled or Rejected blotter and keeps
				// its status, updating only the receive time.
				if (!blotterStatus.isFilled() && !blotterStatus.isRejected())
				{
					complain(new InvalidUpdateException(u+" cannot be processed: blotter state mismatch: "+blotter.getStatus()+" should be filled or rejected"));
					return null;
				}
				blotter.setRecv(System.currentTimeMillis(), false);
				tradeBlotter.put(orderRef, blotter);
				return blotter;
			}
			else if (status.isRejected()) {
				if (!blotterStatus.isPending() && !blotterStatus.isCancelPending()) {
					complain(new InvalidUpdateException(u+" cannot be processed: blotter state mismatch: "+blotter.getStatus()+" should be [cancel] pending"));
					return null;
				}
				blotter.setStatus(status);
				blotter.setRecv(System.currentTimeMillis(), false);
				tradeBlotter.put(orderRef, blotter);
				return blotter;
			}
			else if (status.isExpired()) {
				LOG.trace("Usr["+user+"] Order "+orderRef+" for "+u.getStock()+" expired; current status: "+blotter.getStatus());
				blotter.setStatus(status);
				blotter.setRecv(System.currentTimeMillis(), false);
				tradeBlotter.put(orderRef, blotter);
				return blotter;
			}
			else {
				complain(new InvalidUpdateException(u+" cannot be processed: unhandled status"));
				return null;
			}
		}
		else {
			complain(new InvalidUpdateException(u+" cannot be processed: parameter mismatch: blotter '"+blotter+"' not equal to book '"+u.getOrder()+"'"));
			return null;
		}
	}

	@Override
	public void onOrderBookUpdate(OrderBookUpdate o) {
		// No ordering check: the last update received wins.
		currentOrderBook.put(o.getStock(), o);
	}

	public OrderBookUpdate getOrderBook(ActorRef seg) {
		return this.currentOrderBook.get(seg);
	}

	/**
	 * Reads without locking first, then checks again under the lock before creating, so two
	 * threads cannot install different maps for one stock. With createIfNecessary false an unknown
	 * stock gives null.
	 */
	public ConcurrentHashMap<String, TradeBlotter> getTradeBlotterForStock(ActorRef target, boolean createIfNecessary) {
		ConcurrentHashMap<String, TradeBlotter> result = tradeBlotterByStock.get(target);
		if (result == null && createIfNecessary) {
			synchronized(tradeBlotterByStock) {
				result = tradeBlotterByStock.get(target);
				if (result == null) {
					result = new ConcurrentHashMap<String, TradeBlotter>();
					tradeBlotterByStock.put(target, result);
					if (LOG.isTraceEnabled())
						LOG.trace("Created trace-blotter for stock %s", target);
				}
			}
		}
		return result;
	}
	public Collection<ConcurrentHashMap<String, TradeBlotter>> getTradeBlotters() {
		// A live view of the map's values, so stocks added later appear in it.
		return tradeBlotterByStock.values();
	}

	/**
	 * Runs once no stock is outstanding; stops the session only after a mediation service
	 * exception.
	 */
	public void cancelAllOrdersAck() {
		LOG.trace("Usr["+user+"] all orders cancelled");
		if (mediationServiceException)
			stop();
	}

	@Override
	public void onMediationServiceException(RequestSequenceException ex) {
		if (mediationServiceException) {
			String str = "Usr["+user+"] ignoring subsequent service exception: "+ex.getMessage();
			if (ex.getUser()==null)
				LOG.info(str+" [Local  - MediationServiceException]");
			else
				LOG.info(str+" [Remote - MediationServiceException]");
		}
		else {
			mediationServiceException = true;
			String str = "Usr["+user+"] terminating session on MediationServiceException: "+ex.getMessage();
			if (ex.getUser()==null)
				LOG.warn(str+" [Local  - MediationServiceException]");
			else
				LOG.warn(str+" [Remote - MediationServiceException]");
			try {
				if (!isCancellingAllOrders())
					cancelAllOrdersAllStocks();
			} catch (OrderProcessingException e) {
				throw new RuntimeException(e);
			}
			sessionTerminated = true;
		}
	}

	public void sessionTerminated(Object reason) {
		// reason must not be null, since its class is read.
		LOG.trace(this+reason.getClass().getCanonicalName()+":"+reason.toString());
		sessionTerminated = true;
	}

	public void complain(Throwable e) {
		complain("User "+getUserId()+" informed of error: "+e, e);
	}
	/**
	 * Any failure while forwarding, such as a null gateway, is caught and logged locally instead
	 * of reaching the caller.
	 */
	public void complain(String msg, Throwable e) {
		try {
			LOG.warn(""+this+" got error, informing network ("+msg+")");
			gateway.complain(new Exception(msg,e));
		}
		catch (Throwable t) {
			e.printStackTrace();
			LOG.error(t, "Error "+e+" could not be handled (because of "+t+")");
		}
	}

	@Override
	public String toString() {
		String s = this.getClass().getSimpleName();
		// getSimpleName has no dots, so lastIndexOf gives -1 and substring(0) keeps the whole
		// name; 15 is the length of the "EtradeMediation" prefix being cut.
		s = s.substring(s.lastIndexOf('.')+1);
		if (s.startsWith("EtradeMediation"))
			s = s.substring(15);
		return s+"["+user.toString()+"]";
	}

	/**
	 * Depends only on the gateway being set, not on sessionTerminated.
	 */
	public boolean isSessionActive() {
		return gateway != null;
	}

	public boolean isCancellingAllOrders() {
		return !outstandingCancelAllStocks.isEmpty();
	}

	@Override
	public void onCancelAllOrdersAck(CancelAllOrders ack) {
		// Removal and the emptiness check share the lock used by addAll, so of two
		// acknowledgements arriving together only the one that empties the set calls
		// cancelAllOrdersAck.
		synchronized(outstandingCancelAllStocks) {
			outstandingCancelAllStocks.remove(ack.getStock());
			if (outstandingCancelAllStocks.isEmpty()) {
				cancelAllOrdersAck();
			}
		}
	}

	@Override
	public void stop() {
	}
}
