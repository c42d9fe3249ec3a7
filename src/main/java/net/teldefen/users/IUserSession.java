/*
 * Callbacks that a gateway calls as replies and broadcasts arrive: trades, order and book updates,
 * cancel-all acknowledgements, and sequence errors after which the session refuses orders. The
 * stop method ends the session from outside.
 */
package net.teldefen.users;

import net.teldefen.data.RequestSequenceException;
import net.teldefen.data.action.CancelAllOrders;
import net.teldefen.data.response.OrderBookUpdate;
import net.teldefen.data.response.OrderUpdate;
import net.teldefen.data.response.Trade;

/**
 * What a gateway hands on to a trader's session.
 */
public interface IUserSession {
	void onTrade(Trade t);
	void onOrderUpdate(OrderUpdate u);
	void onOrderBookUpdate(OrderBookUpdate o);
	void onMediationServiceException(RequestSequenceException ex);
	void onCancelAllOrdersAck(CancelAllOrders ack);
	void stop();
}
