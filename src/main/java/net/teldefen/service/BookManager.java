package net.teldefen.service;

import java.util.ArrayList;
import java.util.List;

import monterey.actor.ActorRef;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;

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
    private static final Logger LOG = new LoggerFactory().getLogger(BookManager.class);

    private final OrderBook orderBook;

    public BookManager(ActorRef stock, OrderBook book) {
        // A null book means a fresh, empty book for this stock.
        this.orderBook = book == null ? new OrderBook(stock) : book;
    }

    public OrderBook getOrderBook() {
        return this.orderBook;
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
        // The list is a Collections.synchronizedList, which must be locked by hand while it is
        // iterated.
        synchronized (orders) {
            for (Order order : orders) {
                result += order.getOutstanding();
            }
        }
        return result;
    }
    
    public List<Trade> handleOrder(Order o) throws InvalidOrderException, RequestSequenceException {
        List<Trade> trades = new ArrayList<Trade>();
        OrderType t = o.getType();

        SequenceNumber seqNum = o.getSequenceNumber();
        String trader = o.getTrader();

        // The sequence is checked first. An in-sequence number is recorded even if the order is
        // then rejected as an inverted market.
        checkSequence(trader, seqNum, "Order[" + o.getReference() + "]");

        // reject a bid above the best offer, or an offer below the best bid
        if (this.orderBook.invertedMarket(o)) {
            // Because crossing orders are rejected, the loop below trades only at an equal price,
            // within 1e-10. With a best offer of 10.00, a 10.00 bid trades, a 10.01 bid is
            // rejected and a 9.99 bid rests.
            throw new InvertedMarketException();
        }

        Order topofbook;
        long totalVolume = 0;
        // trade-match as much of the quantity of this order as possible
        while 
             (
               (null != (topofbook = this.orderBook.getTopOfBook(t.flip())))
               && !(Math.abs(o.getPrice() - topofbook.getPrice()) > 0.0000000001)
             ) 
        {
            // The top is removed before sizing the trade. Any unfilled remainder of it is put back
            // at the front below.
            this.orderBook.removeTopOfBook(t.flip());

            // For example, an incoming order for 100 against a resting 30 produces trades of 30,
            // leaves the incoming order with 70 and loops again.
            if (o.getOutstanding() > topofbook.getOutstanding()) {
                // then the entire offer will be filled (and there will be some outstanding quantity
                // remaining in the buy/sell order.

                // complete a Trade object for the incoming order; add it to the result returned to the caller
                Trade t1 = new Trade(o, new CounterParty(topofbook.getTrader(), topofbook.getReference()));
                // first Trade: filled with the passive trader details
                t1.setSize(topofbook.getOutstanding());
                trades.add(t1);

                // complete the Trade object for the passive order; add it to the result returned to the caller
                Trade t2 = new Trade(topofbook, new CounterParty(o.getTrader(), o.getReference()));
                // second trade: filled with active trader details
                t2.setTime(t1.getTime());
                trades.add(t2);

                totalVolume += t1.getSize();

                // this order has been partially fulfilled by trading against the top of the book, but  it
                // still has outstanding quantity; go round the loop again trying to fulfill it
                o.setOutstanding(o.getOutstanding() - topofbook.getOutstanding());
            } else {
                // this order is totally fulfilled
                // (though it may only be able to trade partially against the top of the book)

                // first Trade
                Trade t1 = new Trade(o, new CounterParty(topofbook.getTrader(), topofbook.getReference()));
                trades.add(t1);

                // second Trade
                Trade t2 = new Trade(topofbook, new CounterParty(o.getTrader(), o.getReference()));
                t2.setSize(o.getOutstanding());
                t2.setTime(t1.getTime());
                trades.add(t2);

                totalVolume += t1.getSize();

                // if quantity at top of book was not totally exhausted, then replace the remainder
                // into the book
                if (o.getOutstanding() < topofbook.getOutstanding()) {
                    topofbook.setOutstanding(topofbook.getOutstanding() - o.getOutstanding());
                    this.orderBook.add(0, topofbook);
                }

                // this order has been fulfilled
                o.setOutstanding(0);
                break;
            }
        }

        // The residue rests at price-time priority through OrderBook.add.
        if (o.getOutstanding() > 0) {
            // this order has been partially fulfilled by trading against the top of the book, but 
            // it still has outstanding quantity; ADD IT TO THE BOOK
            this.orderBook.add(o);
        }

        // record the last trade parameters (cleared when nothing traded)
        this.orderBook.setLastTradeParams(o.getPrice(), totalVolume);

        return trades;
    }

    public OrderUpdate handleUpdate(OrderUpdate upd) throws InvalidUpdateException, RequestSequenceException {
        boolean result = false;
        String context = "Order[" + upd.getReference() + "]";
        SequenceNumber seqNum = upd.getSequenceNumber();
        String trader = upd.getTrader();

        checkSequence(trader, seqNum, context);

        Order order = upd.getOrder();

        OrderStatus stat = order.getStatus();

        // Only cancel requests are accepted. Any other status throws InvalidUpdateException.
        if (stat.isCancelPending()) {
            Order bookOrder = this.orderBook.remove(order);

            if (bookOrder == null) {
                order.setStatus(OrderStatus.CancelRejected);
                context += " not cancelled: not in order book";
            } else {
                order.setStatus(OrderStatus.Cancelled);
                context += " cancelled";
                result = true;

                // but quantity may also change
                if (order.getOutstanding() > bookOrder.getOutstanding()) {
                    order.setOutstanding(bookOrder.getOutstanding());
                    context += " BUT for reduced outstanding quantity";
                }
            }

        } else {
            context += " illegal operation: " + order.getStatus();
            throw new InvalidUpdateException(context);
        }

        return createOrderUpdate(order, context, result);
    }

    public OrderUpdate createOrderUpdate(Order order, String reason, boolean result) {
        // The update carries a clone of the order and consumes one of the trader's private
        // sequence numbers.
        OrderUpdate update = new OrderUpdate(order.clone(), reason, result);
        update.setSequenceNumber(getNextSequenceNumber(order.getTrader()));
        return update;
    }

    public List<OrderUpdate> cancelAllOrders(CancelAllOrders cancelAll) {
        SequenceNumber seqNum = cancelAll.getSequenceNumber();
        String trader = cancelAll.getTrader();

        // Unlike checkSequence, an out-of-sequence cancel-all is logged and ignored without an
        // exception. get(trader) is non-null here because sequential returns true for an unknown
        // trader.
        if (!this.orderBook.sequential(trader, seqNum)) {
            String str = "Book[" + this.orderBook.getStock() + "]: Out of sequence cancel all orders request #" + seqNum.getSequenceNumber();
            str += " received from " + trader + " expecting #" + (this.orderBook.get(trader).getSequenceNumber() + 1) + "; ignored";
            LOG.info(str);
            return new ArrayList<OrderUpdate>();
        }

        this.orderBook.put(trader, seqNum);
        return this.orderBook.cancelAllOrders(trader);
    }

    private void checkSequence(String trader, SequenceNumber seqNum, String context) throws RequestSequenceException {
        // validate sequence number. If invalid, return error message

        if (this.orderBook.sequential(trader, seqNum)) { // sequence number is in-sequence
            this.orderBook.put(trader, seqNum);
            return;
        }

        String str = "Svc[" + trader + ":" + this.orderBook.getStock() + "]: Out of sequence " + context + " request #" + seqNum;
        // get(trader) is non-null here, because sequential accepts any trader with no recorded
        // number.
        str += " received; expecting #" + this.orderBook.get(trader).nextSequenceNumber();
        LOG.error(str);
        throw new RequestSequenceException(str, trader);
    }

    public SequenceNumber getNextSequenceNumber(String trader) {
        // The book keeps each trader's counter object and increments it in place, so a new
        // SequenceNumber is built from it.
        return new SequenceNumber(this.orderBook.getNextSequenceNumber(trader));
    } 
}
