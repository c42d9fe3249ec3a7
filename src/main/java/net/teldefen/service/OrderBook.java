package net.teldefen.service;

import com.google.common.base.Objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import monterey.actor.ActorRef;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;

import net.teldefen.data.OrderBookEntry;
import net.teldefen.data.OrderType;
import net.teldefen.data.SequenceNumber;
import net.teldefen.data.action.Order;
import net.teldefen.data.response.OrderUpdate;

public class OrderBook implements Serializable {
    private static final long serialVersionUID = -5166120413932370173L;
    private static final Logger LOG = new LoggerFactory().getLogger(OrderBook.class);
        
    private ActorRef stock;

    // summary book keeping
    private long totalVolumeTraded = 0;
    private double totalValueTraded = 0.0;
    private OrderBookEntry lastTrade = null;

    /**
     * Bids are kept in descending price and offers in ascending price, so index 0 is the best.
     * Equal prices keep arrival order.
     */
    private final List<Order> bids = Collections.synchronizedList(new ArrayList<Order>());
    private final List<Order> offers = Collections.synchronizedList(new ArrayList<Order>());

    /** Count of all public update notifications/events published to the whole system */
    private final SequenceNumber publicUpdateCount = new SequenceNumber(0);

    /** count of all private (targeted) update notifications sent to each user: map User=>Count */
    private final Map<String, SequenceNumber> privateUpdateCount = new HashMap<String, SequenceNumber>();

    /**
     * The last accepted request sequence number for each user.
     */
    private final Map<String, SequenceNumber> currentSequenceNumber = new HashMap<String, SequenceNumber>();    
    
    public OrderBook(ActorRef stock) {
        super();
        this.stock = stock;
    }
    
    public void setStock(ActorRef newStock) {
        // The stock may change only while publicUpdateCount is at most 1, or when the new stock
        // equals the current one.
        if (this.publicUpdateCount.getSequenceNumber() > 1
                && !this.stock.equals(newStock)) {
            throw new IllegalStateException(
                    "Must not reset stock name on an active order book: name="
                            + this.stock + "; newName=" + newStock);
        }

        this.stock = newStock;
    }

    public ActorRef getStock() {
        return this.stock;
    }

    /**
     * 
     * @param t = OrderType (direction)
     * @return the best Order on the given side of the book, or null if that side is empty
     */
    public Order getTopOfBook(OrderType t) {
        if (t == OrderType.BUY) { // lookup the bid book for the current best bid
            if (this.bids.size() > 0)
                return this.bids.get(0);
            else
                return null;
        } else { // lookup the offers book for the current best offer
            if (this.offers.size() > 0)
                return this.offers.get(0);
            else
                return null;
        }
    }    

    /**
     * Remove the best order from the given side of the book.
     */
    public void removeTopOfBook(OrderType t) {
        // The side must not be empty. Callers check getTopOfBook first.
        if (t == OrderType.BUY) // look up the bid book for the current best bid
            this.bids.remove(0);
        else
            this.offers.remove(0);
    }

    /**
     * 
     * @param t = buy or sell B or S
     * @return the appropriate order book (list) for the given direction
     */
    public List<Order> getDepthOfBook(OrderType t) {
        if (t == OrderType.BUY) // lookup the bid book for the current best bid
            return this.bids;
        else
            return this.offers;
    }    

    /**
     * The index is not used. The order always goes to the front of its side, where a partly filled
     * top order returns.
     */
    public void add(int index, Order o) {
        if (o.isBid()) // lookup the bid book for the current best bid
            this.bids.add(0, o);
        else
            this.offers.add(0, o);
    }
    
    public void add(Order o) {
        int i = 0;
        if (o.isBid()) { // lookup the bid book for the current best bid
            for (; i < this.bids.size(); ++i) {
                // Strict comparison places a new order behind existing ones at the same price. For
                // bids 10, 10, 9, a new bid at 10 goes to index 2.
                if (o.getPrice() > this.bids.get(i).getPrice()) {
                    break;
                }
            }      
            
            this.bids.add(i, o);
        } else {
            for ( ; i < this.offers.size(); ++i) {
                if (o.getPrice() < this.offers.get(i).getPrice()) {
                    break;
                }
            }

            this.offers.add(i, o);
        }
    }

    /**
     * Remove the given order from the book.
     *
     * At present - the matching is based on Order.reference only.
     *
     * Returns the actual Order that was in the book, which
     * may differ from the object provided here.
     */
    public Order remove(Order o) {
        // Only the side given by the order's type is searched.
        String ref = o.getReference();
        List<Order> depth = this.getDepthOfBook(o.getType());

        for (int i = 0; i < depth.size(); ++i) {
            if (depth.get(i).getReference().equals(ref)) {
                return depth.remove(i);
            }
        }

        return null;
    }   

    public boolean invertedMarket(Order o) {
        Order topofbook = getTopOfBook(o.getType().flip());

        if (topofbook == null) 
            return false;

        // The comparisons are strict, so an equal price is not inverted and may match.
        return o.isBid() ? o.getPrice() > topofbook.getPrice() : o.getPrice() < topofbook.getPrice();
    } 

    @Override
    public String toString() {
        String str = "TopOfBook(" + getTopOfBook(OrderType.BUY) + ":" + getTopOfBook(OrderType.SELL) + ")";
        str += "\nDepthofBook(" + getDepthOfBook(OrderType.BUY).size() + ":" + getDepthOfBook(OrderType.SELL).size() + ")";
        str += "\nLastTrade(" + getLastTrade() + ")";
        return str;
    }      
    
    /**
     * Each user's counter starts at 0, so the first call returns 1. The stored object itself is
     * returned and advances on later calls.
     */
    public SequenceNumber getNextSequenceNumber(String id) {
        SequenceNumber seqNum = privateUpdateCount.get(id);

        if (seqNum == null) {
            seqNum = new SequenceNumber(0);
        }
        
        seqNum.incrementSequenceNumber();
        privateUpdateCount.put(id, seqNum);
        return seqNum;
    }

    public SequenceNumber getNextSequenceNumber() {
        this.publicUpdateCount.incrementSequenceNumber();
        // The shared counter object is returned, not a copy of its value.
        return this.publicUpdateCount;
    }

    public boolean sequential(String user, SequenceNumber seqNum) {
        SequenceNumber lastSeqNum = currentSequenceNumber.get(user);

        // A user's first request is always in sequence.
        if (lastSeqNum == null) {
            return true;
        }

        return seqNum.sequential(lastSeqNum);
    }

    public SequenceNumber get(String user) {
        return currentSequenceNumber.get(user);
    }
    
    public void put(String user, SequenceNumber seqNum) {
        currentSequenceNumber.put(user, seqNum);
    }           

    public List<OrderUpdate> cancelAllOrders(String trader) {
        List<OrderUpdate> cancels = new ArrayList<OrderUpdate>();
        Iterator<Order> i = this.bids.iterator();
        String str = "OrderBook::cancelAllOrders: bids " + this.bids.size();
        while (i.hasNext()) {
            Order o = i.next();
            if (o.getTrader().equals(trader)) {
                OrderUpdate upd = new OrderUpdate(o, "Cancel All Request", true);
                // Each cancelled order takes the trader's next private number. Bids are numbered
                // first, then offers.
                upd.setSequenceNumber(new SequenceNumber(this.getNextSequenceNumber(trader))); // sent to this trader only
                cancels.add(cancels.size(), upd);
                i.remove();
            }
        }
        str +=  "(" + this.bids.size() + ") :: offers " + this.offers.size();
        i = this.offers.iterator();
        while (i.hasNext()) {
            Order b = i.next();
            if (b.getTrader().equals(trader)) {
                OrderUpdate upd = new OrderUpdate(b, "Cancel All Request", true);
                upd.setSequenceNumber(new SequenceNumber(this.getNextSequenceNumber(trader))); // sent to this trader only
                cancels.add(cancels.size(), upd);
                i.remove();
            }
        }
        LOG.trace(str + "(" + this.offers.size() + ")" );
        return cancels;
    }

    public double getTotalValueTraded() {
        return this.totalValueTraded;
    }

    public long getTotalVolumeTraded() {
        return this.totalVolumeTraded;
    }

    public OrderBookEntry getLastTrade() {
        return this.lastTrade;
    }

    public void setLastTradeParams(double price, long volume) {
        if (volume > 0) {
            this.lastTrade = new OrderBookEntry(price, volume, new Date());
            this.totalVolumeTraded += volume;
            // For example, a price of 10.5 and a volume of 200 add 2100 to the value traded.
            this.totalValueTraded += price * volume;
        } else {
            this.lastTrade = null;
        }
    }

    /**
     * Totals and sequence counters are not compared. Books with the same stock, resting orders in
     * the same order and outstanding quantities, and the same last trade are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof OrderBook)) {
            return false;
        }

        OrderBook other = (OrderBook) obj;

        if (!Objects.equal(stock, other.stock)) {
            return false;
        }

        if (bids.size() != other.bids.size()) {
            return false;
        }

        if (offers.size() != other.offers.size()) {
            return false;
        }

        for (int i = 0; i < bids.size(); i++) {
            Order thisBid = bids.get(i);
            Order otherBid = other.bids.get(i);

            if (!thisBid.equals(otherBid) || !thisBid.hasSameOutstanding(otherBid)) {
                return false;
            }
        }

        for (int i = 0; i < offers.size(); i++) {
            Order thisOffer = offers.get(i);
            Order otherOffer = other.offers.get(i);

            if (!thisOffer.equals(otherOffer) || !thisOffer.hasSameOutstanding(otherOffer)) {
                return false;
            }
        }

        if (!Objects.equal(lastTrade, other.lastTrade)) {
            return false;
        }

        return true;
    }    
    
    @Override
    public int hashCode() {
        return Objects.hashCode(stock, bids, offers, lastTrade);
    }    
}
