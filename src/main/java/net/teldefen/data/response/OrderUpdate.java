/*
 * Reports the outcome of an action on one Order: a result flag, an optional reason text, and a
 * sequence number that is attached later through setSequenceNumber rather than at construction.
 * Stock, reference, trader and status are read through from the wrapped order on each call, so
 * they need a non-null order. Externalization writes a presence flag before each nullable field,
 * and read consumes the same flags in the same order.
 */
package net.teldefen.data.response;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

import monterey.actor.ActorRef;

import net.teldefen.data.OrderStatus;
import net.teldefen.data.SequenceNumber;
import net.teldefen.data.action.Order;

public class OrderUpdate implements Serializable, Externalizable {

    private static final long serialVersionUID = 745679307986082769L;

    private SequenceNumber sequenceNumber = null;
    private Order order;
    private boolean result;
    private String reason;

    /**
     * The two-argument form records a failed outcome, so result is false.
     */
    public OrderUpdate(Order order, String reason) {
	this.order = order;
	this.reason = reason;
	this.result = false;
    }

    public OrderUpdate(Order order, String reason, boolean result) {
	this.order = order;
	this.reason = reason;
	this.result = result;
    }

    public SequenceNumber getSequenceNumber() {
	return sequenceNumber;
    }

    public Order getOrder() {
	return order;
    }

    public String getReason() {
	return reason;
    }

    public boolean getResult() {
	return result;
    }

    public OrderStatus getStatus() {
	return order.getStatus();
    }

    public ActorRef getStock() {
	return order.getStock();
    }

    public String getReference() {
	return order.getReference();
    }

    public String getTrader() {
	return order.getTrader();
    }

    public void setSequenceNumber(SequenceNumber sequenceNumber) {
	this.sequenceNumber = sequenceNumber;
    }

    public String toString() {
	return "OrderUpdate[" + getStock() + "::" + getSequenceNumber() + "::" + getReference() + ":" + getStatus() + ":" + getReason() + "]";
    }

    /**
     * Externalizable needs this public no-argument constructor; readExternal then sets every
     * field.
     */
    @Deprecated
    public OrderUpdate() {
    }

    public void writeExternal(ObjectOutput out) throws IOException {
	this.write(out);
	out.flush();
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
	this.read(in);
    }

    protected void write(ObjectOutput out) throws IOException {
	// Write the sequence number
	out.writeBoolean(null != sequenceNumber);
	if (sequenceNumber != null) {
	    out.writeLong(sequenceNumber.getSequenceNumber());
	}

	// Write the order
	out.writeBoolean(null != order);
	// The order is written with its own write method and read back through readExternal on a new
	// Order, so those two Order methods must produce and consume the same layout.
	if (null != order) {
	    order.write(out);
	}

	// Write the result
	out.writeBoolean(result);

	// Write the reason
	boolean hasReason = (null != reason);
	out.writeBoolean(hasReason);
	if (hasReason) {
	    // writeUTF limits the encoded reason to 65535 bytes and throws UTFDataFormatException
	    // beyond that.
	    out.writeUTF(reason);
	}
    }

    protected void read(ObjectInput in) throws IOException, ClassNotFoundException {
	// Read the sequence number
	boolean has = in.readBoolean();
	// A false flag restores null, which keeps an unset sequence number apart from any real value.
	this.sequenceNumber = has ? new SequenceNumber(in.readLong()) : null;

	// Read the order
	has = in.readBoolean();
	if (has) {
	    order = new Order();
	    order.readExternal(in);
	} else {
	    order = null;
	}

	// Read the result
	result = in.readBoolean();

	// Read the reason
	has = in.readBoolean();
	this.reason = has ? in.readUTF() : null;
    }
}
