/*
 * Unit tests run a session against a gateway that only records what it is handed, with no network.
 * Each test feeds replies back by hand through the session's callbacks and counts the recorded
 * requests and complaints. The list is cleared and the session rebuilt before every test.
 */
package net.teldefen.users;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import monterey.actor.ActorRef;

import net.teldefen.data.OrderStatus;
import net.teldefen.data.OrderType;
import net.teldefen.data.RequestSequenceException;
import net.teldefen.data.action.CancelAllOrders;
import net.teldefen.data.action.Order;
import net.teldefen.data.response.CounterParty;
import net.teldefen.data.response.InvalidOrderException;
import net.teldefen.data.response.OrderUpdate;
import net.teldefen.data.response.Trade;

import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class UserSessionTest {
	private static final ActorRef STOCK = new ActorRef("TestStock");

	private final List<Object> requests = new CopyOnWriteArrayList<Object>();
	private UserSession session;

	@BeforeMethod
	public void setupSession() {
		requests.clear();
		// Orders, updates, cancel-alls and complaints all go into one list, so its size counts
		// everything the session sent.
		session = new UserSession("bob", new TeldeFenGateway() {
			public void placeNewOrder(Order order) { requests.add(order); }
			public void updateOrder(OrderUpdate update) { requests.add(update); }
			public void cancelAllOrders(CancelAllOrders cancelReq) { requests.add(cancelReq); }
			public void complain(Object theComplaint) { requests.add(theComplaint); }
		});
	}

	@Test
	public void testFillMarksBlotterFilled() {
		// Copies the order the session sent, then marks it accepted as if the stock had replied.
		Order accepted = new Order(session.placeNewOrder(STOCK, "order1", OrderType.BUY, 43.20d, 100));
		accepted.setStatus(OrderStatus.Accepted);
		session.onOrderUpdate(new OrderUpdate(accepted, "ACK", true));
		// A trade for the full 100 should leave the blotter Filled.
		session.onTrade(new Trade(accepted, new CounterParty("jim", "order2")));

		Assert.assertEquals(session.getTradeBlotterForStock(STOCK, false).get("order1").getStatus(), OrderStatus.Filled);
		// The one entry is the order itself; a complaint about the ack or the trade would add a
		// second.
		Assert.assertEquals(requests.size(), 1, "complaints: " + requests);
	}

	@Test(expectedExceptions = InvalidOrderException.class)
	public void testCancellingUnknownOrderFails() throws Exception {
		session.placeNewOrder(STOCK, "order1", OrderType.BUY, 43.20d, 100);
		session.cancelOrder(STOCK, "unknown");
	}

	@Test
	public void testRefusesOrdersWhileCancellingAllAndAfterSequenceException() {
		session.placeNewOrder(STOCK, "order1", OrderType.BUY, 43.20d, 100);
		session.cancelAllOrdersAllStocks();
		// While a cancel-all is outstanding, the session refuses new orders.
		Assert.assertThrows(OrderProcessingException.class, () -> session.placeNewOrder(STOCK, "order2", OrderType.BUY, 43.20d, 100));

		// The ack for the one stock that had orders lets the session take orders again.
		session.onCancelAllOrdersAck(new CancelAllOrders("bob", STOCK));
		session.placeNewOrder(STOCK, "order3", OrderType.BUY, 43.20d, 100);

		// A sequence error then stops it from taking orders.
		session.onMediationServiceException(new RequestSequenceException("out of sequence", "bob"));
		Assert.assertThrows(OrderProcessingException.class, () -> session.placeNewOrder(STOCK, "order4", OrderType.BUY, 43.20d, 100));
	}

	@Test
	public void testSequenceExceptionWhileCancellingAllEndsSession() {
		session.placeNewOrder(STOCK, "order1", OrderType.BUY, 43.20d, 100);
		session.cancelAllOrdersAllStocks();
		session.onMediationServiceException(new RequestSequenceException("out of sequence", "bob"));
		// A sequence error that arrives while a cancel-all is pending ends the session; the field
		// is read directly from the same package.
		Assert.assertTrue(session.sessionTerminated);
	}
}
