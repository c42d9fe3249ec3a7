package net.teldefen.service;

import com.cloudsoftcorp.util.Loggers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;

import net.teldefen.data.OrderBookEntry;
import net.teldefen.data.OrderType;
import net.teldefen.data.SequenceNumber;
import net.teldefen.data.action.Order;
import net.teldefen.data.response.OrderUpdate;

public class OrderBook implements Serializable {
	private static final long serialVersionUID = -5166120413932370173L;

	private static final Logger LOG = Loggers.getLogger(OrderBook.class);
    
	private final String stock;
	private OrderBookEntry lastTrade = null;
	
	private final List<Order> bids = Collections.<Order>synchronizedList(new ArrayList<Order>());
	private final List<Order> offers = Collections.<Order>synchronizedList(new ArrayList<Order>());

	private final SequenceNumber publicUpdateCount = new SequenceNumber(0);
	private final Map<String, SequenceNumber> privateUpdateCount = new HashMap<String, SequenceNumber>();
	private final Map<String, SequenceNumber> currentSequenceNumber = new HashMap<String, SequenceNumber>();

	public OrderBook(String stock) {
		this.stock = stock;
	}
	public String getStock() {
		return stock;
	}

	public Order getTopOfBook(OrderType t) {
		if (t==OrderType.BUY) {
			if (bids.size() > 0) return bids.get(0);
			return null;
		}
		else {
			if (offers.size() > 0) return offers.get(0);
			return null;
		}
	}
	public void removeTopOfBook(OrderType t) {
		if (t == OrderType.BUY)
			bids.remove(0);
		else
			offers.remove(0);
	}
	public List<Order> getDepthOfBook(OrderType t) {
		if (t==OrderType.BUY)
			return bids;
		return offers;
	}
    
	public void add(int index, Order o) {
		if (o.isBid())
			bids.add(0, o);
		else
			offers.add(0, o);
	}
   
	public void add(Order o) {
	    
		int i=0;
		if (o.isBid()) {
			while (i<bids.size() && !(o.getPrice()>bids.get(i).getPrice()))
				i++;
			bids.add(i, o);
		}
		else {
			while (i<offers.size() && !(o.getPrice()<offers.get(i).getPrice()))
				i++;
			offers.add(i, o);
		}
	}
    
	public Order remove(Order o) {
		String ref = o.getReference();
		List<Order> depth = getDepthOfBook(o.getType());
		for (int i=0; i<depth.size(); i++) {
			if (depth.get(i).getReference().equals(ref))
				return depth.remove(i);
		}
		return null;
	}
	
	public boolean invertedMarket(Order o) {	    
		Order topofbook = getTopOfBook(o.getType().flip());
	    
		if (topofbook == null) return false;

		return o.isBid()? (o.getPrice() > topofbook.getPrice()) :
			(o.getPrice() < topofbook.getPrice());
	}
	
	public String toString() {
		String str = "TopOfBook(" + getTopOfBook(OrderType.BUY) + ":" + getTopOfBook(OrderType.SELL) + ")";
		str += "\nDepthofBook(" + getDepthOfBook(OrderType.BUY).size() + ":" + getDepthOfBook(OrderType.SELL).size() + ")";
		str += "\nLastTrade(" + getLastTrade() + ")";
	    
		return str;
	}

	public SequenceNumber getNextSequenceNumber(String id) { 
		SequenceNumber seqNum = privateUpdateCount.get(id);
	    
		if (seqNum == null)
			seqNum = new SequenceNumber(0);
	    
		seqNum.incrementSequenceNumber();
		privateUpdateCount.put(id, seqNum);
	    
		return seqNum;
	}
	public SequenceNumber getNextSequenceNumber() { 
		publicUpdateCount.incrementSequenceNumber();
		return publicUpdateCount;
	}
	    
	public boolean sequential(String user, SequenceNumber seqNum) {
		SequenceNumber lastSeqNum = currentSequenceNumber.get(user);
		if (lastSeqNum == null) return true;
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

		Iterator<Order> i = bids.iterator();
		String str="OrderBook::cancelAllOrders: bids " + bids.size(); 
	    
		while(i.hasNext()) {
			Order o = i.next();
			if (o.getTrader().equals(trader)) {
				OrderUpdate upd = new OrderUpdate(o,
						"Cancel All Request",
						true);
				upd.setSequenceNumber(
						new SequenceNumber(getNextSequenceNumber(trader)));
				cancels.add(cancels.size(), upd);
				i.remove();
			}
		}
		
		str+="("+bids.size()+") :: offers "+offers.size();
		
		i = offers.iterator();	    
		while(i.hasNext()) {
			Order b = i.next();
			if (b.getTrader().equals(trader)) {
				OrderUpdate upd = new OrderUpdate(b,
						"Cancel All Request",
						true);
				upd.setSequenceNumber(
						new SequenceNumber(getNextSequenceNumber(trader)));
				cancels.add(cancels.size(), upd);
				i.remove();
			}
		}	    
		LOG.fine(str+"("+offers.size()+")");

		return cancels;
	}
	
	public OrderBookEntry getLastTrade() {
		return lastTrade;
	}
	
	public void setLastTradeParams(double price, long volume) {
		if (volume > 0)
			lastTrade = new OrderBookEntry(price, volume, new Date());
		else
			lastTrade = null;
	}

	public boolean equals(Object obj) {
		if ((obj == null) || !(obj instanceof OrderBook)) return false;

		OrderBook orderBook = (OrderBook)obj;
		
		if (!Objects.equals(this.stock, orderBook.stock)) return false;
		if (this.bids.size() != orderBook.bids.size()) return false;
		if (this.offers.size() != orderBook.offers.size()) return false;
		
		for (int i=0; i<this.bids.size(); i++) {
			if (!this.bids.get(i).equals(orderBook.bids.get(i))) return false;
			if (!this.bids.get(i).equals2(orderBook.bids.get(i))) return false;
		}
		for (int i=0; i<this.offers.size(); i++) {
			if (!this.offers.get(i).equals(orderBook.offers.get(i))) return false;
			if (!this.offers.get(i).equals2(orderBook.offers.get(i))) return false;
		}
		if ((this.lastTrade == null) && (orderBook.lastTrade != null)) return false;
		if ((this.lastTrade != null) && (orderBook.lastTrade == null)) return false;
		if ((this.lastTrade != null) && (orderBook.lastTrade != null) && !this.lastTrade.equals(orderBook.lastTrade)) return false;
		
		return true;
	}
}
