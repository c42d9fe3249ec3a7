/*
 * Operations for submitting new orders, order updates and cancel-all requests, plus reporting a
 * complaint object.
 */
package net.teldefen.users;

import net.teldefen.data.action.CancelAllOrders;
import net.teldefen.data.action.Order;
import net.teldefen.data.response.OrderUpdate;

public interface TeldeFenGateway {
	void placeNewOrder(Order order);
	void updateOrder(OrderUpdate update);
	void cancelAllOrders(CancelAllOrders cancelReq);
	void complain(Object theComplaint);
}
