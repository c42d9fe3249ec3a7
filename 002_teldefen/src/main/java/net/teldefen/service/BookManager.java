package net.teldefen.service;

import com.cloudsoftcorp.util.Loggers;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import net.teldefen.data.OrderStatus;
import net.teldefen.data.OrderType;
import net.teldefen.data.RequestSequenceException;
import net.teldefen.data.SequenceNumber;
import net.teldefen.data.action.CancelAllOrders;
import net.teldefen.data.action.Order;
import net.teldefen.data.response.CounterParty;
import net.teldefen.data.response.InvalidOrderException;
import net.teldefen.data.response.InvalidUpdateException;
import net.teldefen.data.response.OrderUpdate;
import net.teldefen.data.response.Trade;

public class BookManager {

    private static final Logger LOG = Loggers.getLogger(BookManager.class);
    
    private final OrderBook orderBook;
    
    public BookManager(String stock, OrderBook ob) {
        orderBook = (ob == null) ? new OrderBook(stock) : ob;
    }
    
    public OrderBook getOrderBook() {
        return orderBook;
    }
    
    public static class InvertedMarketException extends InvalidOrderException {
		private static final long serialVersionUID = -2485613716812044695L;

		public InvertedMarketException() {
            super("Inverted Market");
        }
    }
  
	public int getDepthOfBuyBook() {
		return getTotalOutstanding(this.orderBook.getDepthOfBook(OrderType.BUY));
	}

	public int getDepthOfSellBook() {
		return getTotalOutstanding(this.orderBook.getDepthOfBook(OrderType.SELL));
	}

	private int getTotalOutstanding(List<Order> orders) {
		int result = 0;
		
		synchronized(orders) {
			for (Order order: orders)
				result += order.getOutstanding();
		}
	
		return result;
	}
    
    public List<Trade> handleOrder(Order o) 
	throws InvalidOrderException, RequestSequenceException {
        List<Trade> trades = new ArrayList<Trade>();
        OrderType t = o.getType();
        SequenceNumber seqNum  = o.getSequenceNumber();
        String trader = o.getTrader();
        checkSequence(trader, seqNum, "Order[" + o.getReference() + "]");
        if (this.orderBook.invertedMarket(o)) throw new InvertedMarketException();
	    long totalVolume = 0;
        while (true) {
            Order topofbook = this.orderBook.getTopOfBook(t.flip());
            if ((topofbook == null) || 
            		(Math.abs(o.getPrice()-topofbook.getPrice()) > 1e-10)) break;
            this.orderBook.removeTopOfBook(t.flip());
            if (o.getOutstanding() > topofbook.getOutstanding()) {
                // fully satisfy top of book and trade recurse
                Trade t1 = new Trade(o, new CounterParty(topofbook.getTrader(), topofbook.getReference()));
                t1.setSize(topofbook.getOutstanding());
                trades.add(t1);
                Trade t2 = new Trade(topofbook, new CounterParty(o.getTrader(), o.getReference()));
                t2.setTime(t1.getTime());
                trades.add(t2);
               	totalVolume += t1.getSize();
                o.setOutstanding(o.getOutstanding()-topofbook.getOutstanding());
                continue;
            }

            Trade t1 = new Trade(o, new CounterParty(topofbook.getTrader(), topofbook.getReference()));
            trades.add(t1);
            Trade t2 = new Trade(topofbook, new CounterParty(o.getTrader(), o.getReference()));
            t2.setSize(o.getOutstanding());
            t2.setTime(t1.getTime());
            trades.add(t2);
           	totalVolume += t1.getSize();

            if (o.getOutstanding() < topofbook.getOutstanding()) {
                // return order to top of book with remainder/outstanding
                topofbook.setOutstanding(
                        topofbook.getOutstanding()-o.getOutstanding());
                this.orderBook.add(0, topofbook);
            }
            o.setOutstanding(0);
            break;
        }
        
        if (o.getOutstanding() > 0) {
            this.orderBook.add(o);
        }
        
        orderBook.setLastTradeParams(o.getPrice(), totalVolume);

        return trades;
    }

    public OrderUpdate handleUpdate(OrderUpdate upd)
	throws InvalidUpdateException, RequestSequenceException {
        final boolean result = false;
        String context = "Order[" + upd.getReference() + "]";
        SequenceNumber seqNum = upd.getSequenceNumber();
        String trader = upd.getTrader();
        checkSequence(trader, seqNum, context);
        Order order = upd.getOrder();
        if (order.getStatus().isCancelPending()) {
        	Order bookOrder = this.orderBook.remove(order);
        	if (bookOrder == null) {
        		order.setStatus(OrderStatus.CancelRejected);
        		context += " not cancelled: not in order book";
        	} else {
        		order.setStatus(OrderStatus.Cancelled);
        		context += " cancelled";
        		if (order.getOutstanding() > bookOrder.getOutstanding()) {
        			order.setOutstanding(bookOrder.getOutstanding());
        			context += " BUT for reduced outstanding quantity";
        		}
        	}
        }
        else {
        	context += " illegal operation: " + order.getStatus();
        	throw new InvalidUpdateException(context);
        }

        //return created response
        return createOrderUpdate(order, context, result);
    }
    
    public OrderUpdate createOrderUpdate(final Order order, String reason, boolean result) {
        OrderUpdate update = new OrderUpdate(order.clone(), reason, result);
        update.setSequenceNumber(getNextSequenceNumber(order.getTrader()));
        return update;
    }

    public List<OrderUpdate> cancelAllOrders(CancelAllOrders cancelAll) {
        SequenceNumber seqNum = cancelAll.getSequenceNumber();
        String trader = cancelAll.getTrader();        
        if (!this.orderBook.sequential(trader, seqNum)) {
            String str = "Book[" + orderBook.getStock() + "]: Out of sequence cancel all orders" +
            " request #" + seqNum.getSequenceNumber() + " received from " + trader +
            " expecting #" + (this.orderBook.get(trader).getSequenceNumber()+1) + "; ignored";
            LOG.info(str);
        }
        this.orderBook.put(trader, seqNum);
        
        List<OrderUpdate> result = this.orderBook.cancelAllOrders(trader);
        return result;
    }

    private void checkSequence(String theTrader, SequenceNumber seqNum, String operation) 
	throws RequestSequenceException {
        if (orderBook.sequential(theTrader, seqNum)) {
            this.orderBook.put(theTrader, seqNum);
        } else {
            String str = "Svc[" + theTrader + ":" + orderBook.getStock() + 
            "]: Out of sequence " + operation + " request #" + seqNum;
            
            str += " received; expecting #" + this.orderBook.get(theTrader).nextSequenceNumber();
            LOG.severe(str);
            throw new RequestSequenceException(str, theTrader);
        }
    }

    public SequenceNumber getNextSequenceNumber(String id) {
        return new SequenceNumber(this.orderBook.getNextSequenceNumber(id));
    }
}
