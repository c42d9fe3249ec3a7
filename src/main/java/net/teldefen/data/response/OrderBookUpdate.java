/*
 * Builds a snapshot of one stock's order book from an OrderBook and TradingParameters. The
 * constructor copies the stock reference, the book's next sequence number, the traded totals, up
 * to updateDepth bid and offer entries, and the last trade. Readers ask for the top or the full
 * depth of a side by OrderType. Custom externalization writes the fields in a fixed order and read
 * consumes them in that same order, so the two methods must change together. Equality and hash
 * code depend only on stock, last trade, bids and offers.
 */
package net.teldefen.data.response;

import com.google.common.base.Objects;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.ArrayList;

import monterey.actor.ActorRef;

import net.teldefen.data.OrderBookEntry;
import net.teldefen.data.OrderType;
import net.teldefen.data.SequenceNumber;
import net.teldefen.data.action.Order;
import net.teldefen.service.OrderBook;
import net.teldefen.service.TradingParameters;

/*
 * NB: this class is SERIALIZABLE.
 */

public class OrderBookUpdate implements Serializable, Externalizable {
	private static final long serialVersionUID = 4123627852553646612L;
	
	private ActorRef stock;
	private SequenceNumber sequenceNumber;
	private OrderBookEntry lastTrade = null;
	/**
	 * Filled in book order from getDepthOfBook, so index 0 is the entry getTopOfBook returns; read
	 * appends to these initialised lists, so they must start empty.
	 */
	private ArrayList<OrderBookEntry> bids = new ArrayList<OrderBookEntry>();
	private ArrayList<OrderBookEntry> offers = new ArrayList<OrderBookEntry>();
	private double totalValueTraded;
	private long totalVolumeTraded;
	/**
	 * Maximum number of entries copied per side; zero or a negative value copies the whole side.
	 */
	private int updateDepth;

	public OrderBookUpdate(OrderBook orderbook, TradingParameters params) {
		stock = orderbook.getStock();
		updateDepth = params.getUpdateDepth();
		sequenceNumber = new SequenceNumber(orderbook.getNextSequenceNumber());
		totalVolumeTraded = orderbook.getTotalVolumeTraded(); 
		totalValueTraded = orderbook.getTotalValueTraded();
              
		// Set up each list in order
		int i = 0;
		// Copies bids until updateDepth entries are taken. With updateDepth 3 and five buy orders,
		// i reaches 3 after the third add and the loop breaks; with updateDepth 0 it never breaks
		// and all five are copied.
		for (Order o : orderbook.getDepthOfBook(OrderType.BUY)) {
			bids.add(i++, new OrderBookEntry(o));
			if (i >= updateDepth && updateDepth > 0) {
				break;
			}
		}
		i = 0;
		// Applies the same limit to offers, counted again from zero.
		for (Order o : orderbook.getDepthOfBook(OrderType.SELL)) {
			offers.add(i++, new OrderBookEntry(o));
			if (i >= updateDepth && updateDepth > 0) {
				break;
			}
		}
		
		// This local shadows the field, hence the this. qualifier below; the field stays null when
		// the book has no last trade.
		OrderBookEntry lastTrade = orderbook.getLastTrade();
		if (lastTrade != null) {
			this.lastTrade = new OrderBookEntry(lastTrade);
		}
	}
	
	public ActorRef getStock() {
		return stock;
	}
	/**
	 * Any type other than BUY is treated as the offer side; null is returned when that side is
	 * empty.
	 */
	public OrderBookEntry getTopOfBook(OrderType t) {
		if (t == OrderType.BUY) {
			if (bids.size() > 0) {
				return bids.get(0);
			} else {
				return null;
			}
		} else {
			if (offers.size() > 0) {
				return offers.get(0);
			} else {
				return null;
			}
		}
	}
	
	/**
	 * Returns the internal list itself, so a caller's changes alter this update and its equality.
	 */
	public ArrayList<OrderBookEntry> getDepthOfBook(OrderType t) {
		if (t == OrderType.BUY) {
			return bids;
		} else {
			return offers;
		}
	}
	
	public OrderBookEntry getLastTrade() {
		return lastTrade;
	}
	
	public SequenceNumber getSequenceNumber() {
		return sequenceNumber;
	}
	
	/**
	 * Counts the entries on both sides; the last trade is not included.
	 */
	public int getSize() {
		return bids.size()+offers.size();
	}
	
	public long getTotalVolumeTraded() {
		return totalVolumeTraded;
	}
	
	public double getTotalValueTraded() {
		return totalValueTraded;
	}
	
	public String toString() {
		return "OrderBookUpdate[" + getSequenceNumber()+"::"+getStock()+":"+bids.size()+":"+offers.size()+":"
		           + "LastTrade<" + getLastTrade() + ">"
		           + "]";
	}
		
	/**
	 * Uses the same four fields as equals, so sequence number, totals and depth affect neither.
	 */
	public int hashCode() {
		return Objects.hashCode(stock,lastTrade,bids,offers);
	}
	
	public boolean equals(Object obj) {
		if (!(obj instanceof OrderBookUpdate)) {
			return false;
		}
		
		OrderBookUpdate obu2 = (OrderBookUpdate)obj;
		// stock is dereferenced directly, so this object needs a non-null stock; the other fields
		// go through the null-tolerant helper.
		if (!stock.equals(obu2.stock)) {
			return false;
		}
		
		if (!equals(lastTrade,obu2.lastTrade)) {
			return false;
		}
		if (!equals(bids,obu2.bids)) {
			return false;
		}
		if (!equals(offers,obu2.offers)) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Two nulls are equal and a single null is not; otherwise the result is the first object's
	 * equals.
	 */
	private static boolean equals(Object o1, Object o2) {
		if (o1 == null || o2 == null) {
			return o1 == o2;
		} else {
			return o1.equals(o2);
		}
	}
	
	/**
	 * For externalization framework
	 */
	@Deprecated
	public OrderBookUpdate()
	{
	}
	
    public void writeExternal(ObjectOutput out) throws IOException
    {
        this.write(out);
        out.flush();
    }
    
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        this.read(in);
    }
	
	protected void write(ObjectOutput out) throws IOException 
	{
		out.writeObject(stock);
		// Only the raw long is written, so sequenceNumber must be non-null here; read rebuilds the
		// SequenceNumber from it.
		out.writeLong(sequenceNumber.getSequenceNumber());
		out.writeLong(totalVolumeTraded);
		out.writeDouble(totalValueTraded);
		out.writeInt(updateDepth);
		
		// Write the bids
		out.writeLong(bids.size());
		// The long count written just before the entries tells read how many of them to decode.
		for (OrderBookEntry e : bids)
		{
			e.writeExternal(out);
		}
		
		// write the offers
		out.writeLong(offers.size());
		for (OrderBookEntry e : offers)
		{
			e.writeExternal(out);
		}
		
		// Write the last trade
		if (lastTrade != null)
		{
		    // A presence flag comes before the optional last trade so read knows whether an entry
		    // follows.
		    out.writeBoolean(true);
		    lastTrade.writeExternal(out);
		}
		else
		{
		    out.writeBoolean(false);
		}
	}
	
	/**
	 * Reads fields in exactly the order write emits them; entries are appended to the existing
	 * lists, which are empty after the no-argument constructor.
	 */
	protected void read(ObjectInput in) throws IOException, ClassNotFoundException 
	{
		stock = (ActorRef) in.readObject();
		sequenceNumber = new SequenceNumber(in.readLong());
		totalVolumeTraded = in.readLong();
		totalValueTraded = in.readDouble();
		updateDepth = in.readInt();
	
		// read the bids
		long numBids = in.readLong();
		for (long i = 0; i< numBids; i++)
		{
		    bids.add(new OrderBookEntry(in));
		}
		
		// read the offers
        long numOffers = in.readLong();
        for (long i = 0; i< numOffers; i++)
        {
            offers.add(new OrderBookEntry(in));
        }
        
        // read the last trade
        boolean hasLastTrade = in.readBoolean();
        // When the flag is false, lastTrade keeps its current value, which is null on a freshly
        // constructed object.
        if (hasLastTrade)
        {
            lastTrade = new OrderBookEntry(in);
        }
	}
}
