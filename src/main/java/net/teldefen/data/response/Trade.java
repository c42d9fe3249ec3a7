/*
 * Records one execution for one side of a match, built from an Order and its CounterParty. Trader,
 * reference, stock, type and price come from the order, and size comes from the order's
 * outstanding quantity at that moment; callers can change it afterwards with setSize. time is
 * stamped when the object is created, and the sequence number is set later. The sender reference
 * is transient and kept only in memory, so a deserialized Trade has none. Externalization uses
 * sentinels instead of presence flags: -1 for a missing sequence number and a signed byte for the
 * order type.
 */
package net.teldefen.data.response;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.Date;

import monterey.actor.ActorRef;

import net.teldefen.data.OrderType;
import net.teldefen.data.SequenceNumber;
import net.teldefen.data.action.Order;

public class Trade implements Serializable, Externalizable {
    private static final long serialVersionUID = 4916522269652441259L;

    private SequenceNumber sequenceNumber = null;
    private String trader;
    private String orderReference;
    private ActorRef stock;
    private CounterParty counterparty;
    private OrderType type;
    private double price;
    private long size;
    private Date time = new Date();
    private transient ActorRef senderRef;

    public Trade(Order order, CounterParty counterparty) {
	this.trader = order.getTrader();
	this.orderReference = order.getReference();
	this.stock = order.getStock();
	this.counterparty = counterparty;
	this.type = order.getType();
	this.price = order.getPrice();
	// Takes the outstanding amount, not the original order size: for an order of 500 with 200
	// still open, the trade size is 200.
	this.size = order.getOutstanding();
	this.senderRef = order.getSenderRef();
    }

    /**
     * Shares the source's counterparty and sequence number objects. time is not copied, so the
     * copy keeps the time of its own construction set by the field initialiser.
     */
    public Trade(Trade trade) {
	this.sequenceNumber = trade.getSequenceNumber();
	this.trader = trade.getTrader();
	this.orderReference = trade.getOrderReference();
	this.stock = trade.getStock();
	this.counterparty = trade.getCounterparty();
	this.type = trade.getType();
	this.price = trade.getPrice();
	this.size = trade.getSize();
	this.senderRef = trade.getSenderRef();
    }

    public SequenceNumber getSequenceNumber() {
	return sequenceNumber;
    }

    public String getTrader() {
	return trader;
    }

    public String getOrderReference() {
	return orderReference;
    }

    public ActorRef getStock() {
	return stock;
    }

    public CounterParty getCounterparty() {
	return counterparty;
    }

    public OrderType getType() {
	return type;
    }

    public double getPrice() {
	return price;
    }

    public long getSize() {
	return size;
    }

    public Date getTime() {
	return time;
    }

    public ActorRef getSenderRef() {
	return senderRef;
    }

    public void setSequenceNumber(SequenceNumber sequenceNumber) {
	this.sequenceNumber = sequenceNumber;
    }

    public void setSize(long size) {
	this.size = size;
    }

    public void setTime(Date time) {
	this.time = time;
    }

    public String toString() {
	String str = "Trade[" + getSequenceNumber() + "::" + getTrader() + ":" + getTime() + ":" + getOrderReference() + ":" + getType() + " " + getSize() + " " + getStock() + "@"
		+ getPrice() + "]";
	// Dereferences counterparty, so toString needs one to be set.
	str += "\n" + "CounterParty[" + getCounterparty().getTrader() + ":" + getCounterparty().getReference() + "]";
	return str;
    }

    @Deprecated
    public Trade() {
    }

    public void writeExternal(ObjectOutput out) throws IOException {
	this.write(out);
	out.flush();
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
	this.read(in);
    }

    /**
     * trader, orderReference and both counterparty strings go straight to writeUTF, so each must
     * be non-null. A missing sequence number is written as -1, so a real sequence number of -1
     * would read back as null.
     */
    protected void write(ObjectOutput out) throws IOException {
	// Write the sequence number
	out.writeLong(sequenceNumber == null ? -1 : sequenceNumber.getSequenceNumber());

	// Write the stock
	out.writeObject(stock);

	// Write the trader
	out.writeUTF(trader);

	// Write the order reference
	out.writeUTF(orderReference);

	// Counterparty
	out.writeUTF(counterparty.getTrader());
	out.writeUTF(counterparty.getReference());

	// Write the order type
	out.writeByte(type.getPlusForBuyMinusForSell());

	// Write the price
	out.writeDouble(price);

	// Write the size
	out.writeLong(size);

	// Write the time
	out.writeLong(time.getTime());
    }

    /**
     * Rebuilds each field in write's order; time comes back from its millisecond value and
     * replaces the creation-time stamp set by the field initialiser.
     */
    protected void read(ObjectInput in) throws IOException, ClassNotFoundException {
	// Sequence number
	long l = in.readLong();
	if (l != -1) {
	    this.sequenceNumber = new SequenceNumber(l);
	}

	// Stock
	this.stock = (ActorRef) in.readObject();

	// Trader
	this.trader = in.readUTF();

	// Order reference
	this.orderReference = in.readUTF();

	// Counterparty
	counterparty = new CounterParty(in.readUTF(), in.readUTF());

	// Order type
	l = in.readByte();
	// A byte of -1 becomes SELL and any other value becomes BUY, so getPlusForBuyMinusForSell must
	// write -1 for SELL for the type to survive a round trip.
	this.type = (l == -1) ? OrderType.SELL : OrderType.BUY;

	// Price
	this.price = in.readDouble();

	// Size
	this.size = in.readLong();

	// Time
	this.time = new Date(in.readLong());
    }
}
