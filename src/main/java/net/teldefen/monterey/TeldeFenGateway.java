/*
 * Forwards trader requests to the mediation tier, keyed by trader and stock, and routes replies
 * back to registered user sessions. Private messages go by type to the session registered under
 * the trader's name. Public order-book updates are cached per segment and pushed to every session.
 * initialize must run first, because it stores the context that every send and error report uses.
 * The user map is guarded by this object's lock in registerUser and broadcastUpdatedOrderBook.
 */
package net.teldefen.monterey;

import com.cloudsoftcorp.monterey.network.api.ClientGatewayContext;
import com.cloudsoftcorp.monterey.network.api.LppClientGateway;
import com.cloudsoftcorp.monterey.network.api.LppClientGatewayFactory;
import com.cloudsoftcorp.monterey.network.api.LppStateBackup;
import com.cloudsoftcorp.util.Loggers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.teldefen.data.RequestSequenceException;
import net.teldefen.data.action.CancelAllOrders;
import net.teldefen.data.action.Order;
import net.teldefen.data.response.OrderBookUpdate;
import net.teldefen.data.response.OrderUpdate;
import net.teldefen.data.response.Trade;
import net.teldefen.users.IUserSession;
import net.teldefen.web.TeldeFenEmbeddedWebServer;

/**
 * {@link TeldeFenGateway} forwards requests from the user sessions to the mediation tier and
 * routes private and public messages from the mediation tier back to the registered user sessions.
 */
public class TeldeFenGateway implements LppClientGateway, net.teldefen.users.TeldeFenGateway {
	
	/**
	 * Supplies no state backup: newClientGatewayBackup returns null.
	 */
	public static class Factory implements LppClientGatewayFactory {
		public LppClientGateway newClientGateway() {
			return new TeldeFenGateway();
		}

		public LppStateBackup newClientGatewayBackup() {
			return null;
		}
	}
	
	private static final Logger LOG = Loggers.getLogger(TeldeFenGateway.class);
	
	public static final String LPP_URL_PROPERTY = "URL";
	
	/**
	 * Sessions keyed by user name, kept in registration order, so broadcasts reach users in that
	 * order.
	 */
	private Map<String, IUserSession> users = new LinkedHashMap<String, IUserSession>();
	/**
	 * Latest order-book update per segment, replaced on each public message; a concurrent map, so
	 * getOrderBooks can copy it while updates arrive.
	 */
	private Map<String, OrderBookUpdate> orderBooks = new ConcurrentHashMap<String, OrderBookUpdate>();
	private ClientGatewayContext context;
	private TeldeFenEmbeddedWebServer webserver = new TeldeFenEmbeddedWebServer(this);
	
	
	public TeldeFenGateway() {
		super();
	}

	public void placeNewOrder(Order order) {
		// The trader and the stock passed here route the request to the segment handling that
		// stock.
		context.sendMediationRequest(order.getTrader(), order.getStock(), order);
	}

	public void updateOrder(OrderUpdate orderUpdate) {
		context.sendMediationRequest(orderUpdate.getTrader(), orderUpdate.getStock(), orderUpdate);
	}

	public void cancelAllOrders(CancelAllOrders cancelAll) {
		context.sendMediationRequest(cancelAll.getTrader(), cancelAll.getStock(), cancelAll);
	}

	public void complain(Object error) {
		// If the complaint is a Throwable, it is also passed on as the cause; otherwise the cause
		// is null.
		error("User complaint: "+error, (error instanceof Throwable) ? (Throwable) error : null );
	}

	public List<OrderBookUpdate> getOrderBooks() {
		// Returns a copy, so callers are not affected by later updates; ConcurrentHashMap gives
		// the order no defined sequence.
		return new ArrayList<OrderBookUpdate>(orderBooks.values());
	}

	// ----------------------------------------------------------------------------------
	//  LppClientGateway implementation
	// ----------------------------------------------------------------------------------
	
	public void initialize(ClientGatewayContext context, Object stateToResume) {
		this.context = context;
		// A webserver start failure is only logged: the context stays set, but the URL property is
		// not published.
		try {
			webserver.start();
			context.getMetricSupport().setProperty(LPP_URL_PROPERTY, webserver.getAddressString());
		} catch (Exception e) {
			LOG.severe("Problem starting EZ-Brokerage webserver: "+e);
		}
	}

	public Serializable shutdown() {
		
		try {
			// The URL property is cleared before the server stops, and a failure in either step
			// still lets the user sessions be stopped.
			context.getMetricSupport().clearProperty(LPP_URL_PROPERTY);
			webserver.stop();
		} catch (Exception e) {
			LOG.severe("Problem stopping EZ-Brokerage webserver: "+e);
		}
		
		// Returns null, so no state is handed back for resumption.
		stop();
		return null;
	}

	/**
	 * Dispatches on the runtime type; an unrecognised type is reported through error, which passes
	 * it to the context.
	 */
	public void onPrivateMessage(String userRef, String segment, Object data) {
		if (data instanceof Trade) {
			handleTrade((Trade) data);
		} else if (data instanceof OrderUpdate) {
			handleOrderUpdate((OrderUpdate) data);
		} else if (data instanceof CancelAllOrders) {
			handleCancelAllOrders((CancelAllOrders) data);
		} else if (data instanceof RequestSequenceException) {
			handleRequestSequenceException((RequestSequenceException) data);
		} else {
			error("unknown private message "+data+", ignoring", null);
		}
	}

	public void onPublicMessage(String segment, Object data) {
		if (data instanceof OrderBookUpdate) {
			OrderBookUpdate obu = (OrderBookUpdate) data;
			// The cache is updated before the push, so getOrderBooks already reflects this update
			// while sessions handle it.
			orderBooks.put(segment, obu);
			broadcastUpdatedOrderBook(obu);
		} else {
			error("unknown public message "+data+", ignoring", null);
		}
	}

	protected void broadcastUpdatedOrderBook(OrderBookUpdate book) {
		synchronized (this) {
			// An exception from one session is reported and the loop goes on to the remaining
			// sessions.
			for (Map.Entry<String, ? extends IUserSession> entry : users.entrySet()) {
				IUserSession session = entry.getValue();
				try {
					session.onOrderBookUpdate(book);
				} catch (Exception e) {
					error(this+" ERROR handleResponse["+"cli-"+hashCode()+"] "+book, e);
				}
			}
		}
	}

	protected void handleTrade(Trade trade) {
		// Looks up the session by the trader named on the trade.
		IUserSession session = users.get(trade.getTrader());
		session.onTrade(trade);
	}

	protected void handleOrderUpdate(OrderUpdate update) {
		IUserSession session = users.get(update.getOrder().getTrader());
		// An update for a user with no registered session is dropped.
		if (session != null) {
			session.onOrderUpdate(update);
		}
	}

	protected void handleCancelAllOrders(CancelAllOrders ack) {
		IUserSession session = users.get(ack.getTrader());
		session.onCancelAllOrdersAck(ack);
	}
	
	private void handleRequestSequenceException(RequestSequenceException ex) {
		// Looks up the session by the user carried in the exception.
		IUserSession session = users.get(ex.getUser());
		session.onMediationServiceException(ex);
	}
	
	// ----------------------------------------------------------------------------------
	//                 Support services
	// ----------------------------------------------------------------------------------
	
	public ClientGatewayContext getContext() {
		return context;
	}
	
	public Map<String, ? extends IUserSession> getRegisteredUsers() {
		return users;
	}

	private void error(String message, Throwable e) {
		// Logs locally, then hands the message and cause to the context's error handling.
		LOG.severe("error at "+this+", rethrowing: "+e);
		context.error(message, e);
	}

	// ----------------------------------------------------------------------------------
	//                 User registration and stopping
	// ----------------------------------------------------------------------------------

	public synchronized void registerUser(String user, IUserSession shim) {
		users.put(user, shim);
	}
	
	public void stop() {
		while (!users.isEmpty()) {
			// Each stopUser call removes one entry, so repeatedly taking the first key empties the
			// map and ends the loop.
			stopUser(users.keySet().iterator().next());
		}
	}

	public void stopUser(String userId) {
		// The session is removed before it is stopped, so no message is routed to it during stop.
		IUserSession user = users.remove(userId);
		user.stop();
	}
}
