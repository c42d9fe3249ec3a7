/*
 * Represents a buy or sell order from a trader on a stock actor. It tracks a lifecycle status, the
 * quantity still outstanding against the original size, a creation time in milliseconds and an
 * optional sender. Status changes go through setStatus or testAndSetStatus, which lock on the
 * order so a compare-and-set cannot interleave with a plain set. Equality covers reference, stock,
 * trader, type, price and size but not status or outstanding, which hasSameOutstanding compares
 * separately. writeExternal and readExternal delegate to write and read, which must stay in
 * matching field order.
 */
package net.teldefen.data.action;

import com.google.common.base.Objects;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import monterey.actor.ActorRef;

import net.teldefen.data.OrderStatus;
import net.teldefen.data.OrderType;
import net.teldefen.data.SequenceNumber;

public class Order implements Serializable, Externalizable
{        
    private static final long serialVersionUID = 7781218676899179488L;

    /**
     * Adds no state; it gives a distinct runtime class and the public no-argument constructor that
     * Externalizable deserialization calls before readExternal.
     */
    public static class Trace extends Order
    {
        private static final long serialVersionUID = 1L;
        
        public Trace(String trader, String reference, ActorRef stock, OrderType type, double price, long size)
        {
            super(trader, reference, stock, type, price, size);
        }

        @Deprecated
        public Trace() {} // Required for Externalizable
    }
    
    public static String DATE_FORMAT_PREFERRED = "yyyy-MM-dd HH:mm:ss.SSS";

    private SequenceNumber sequenceNumber = null;
    private OrderStatus status;
    private String trader;
    private String reference;
    private ActorRef stock;
    private OrderType type; // Buy/Sell
    private double price;
    private long outstanding;
    private long size;    
    /**
     * Set from the clock whenever an object is built, including by the copy constructor, so only
     * clone carries over the source's time.
     */
    private long time = System.currentTimeMillis();
    
    /*
     * Optional reference to the original sender of the order
     */
    private ActorRef senderRef;
    
    public Order(String trader, String reference, ActorRef stock, OrderType type, double price, long size)
    {
        this.status = OrderStatus.Pending;
        this.trader = trader;
        this.reference = reference;
        this.stock = stock;
        this.type = type;
        this.price = price;
        this.size = size;
        this.outstanding = size;
    }
    
    /**
     * Delegating first resets status to Pending and outstanding to size, and the lines after
     * restore the source's values. The SequenceNumber object is shared, not copied, so
     * incrementing it through either order changes both.
     */
    public Order(Order order)
    {
        this (order.trader, order.reference, order.stock, order.type, order.price, order.size);
        this.outstanding = order.outstanding;
        this.status = order.status;
        this.sequenceNumber = order.sequenceNumber;
        this.senderRef = order.senderRef;
    }

    public Order clone()
    {
        Order clone = new Order(this);
        clone.time = this.time;
        
        return clone;
    }

    public boolean isBid()
    {
        return (type == OrderType.BUY);
    }
    
    public boolean isOffer()
    {
        return (type == OrderType.SELL);
    }

    public SequenceNumber getSequenceNumber()
    {
        return this.sequenceNumber;
    }
    
    public OrderStatus getStatus()
    {
        return this.status;
    }
    
    /**
     * The trader that is making this order
     */
    public String getTrader()
    {
        return this.trader;
    }
    
    /**
     * The reference of this order
     */
    public String getReference()
    {
        return this.reference;
    }

    /**
     * The stock
     */
    public ActorRef getStock()
    {
        return this.stock;
    }
    
    /**
     * Buy or sell
     */
    public OrderType getType()
    {
        return this.type;
    }
    
    public double getPrice()
    {
        return this.price;
    }
    
    public long getSize()
    {
        return this.size;
    }
    
    public long getOutstanding()
    {
        return this.outstanding;
    }
    
    /**
     * The time that this order was created
     */
    public Date getTime()
    {
        return new Date (this.time);
    }
    
    /**
     * A reference to the original order sender
     */
    public ActorRef getSenderRef()
    {
        return this.senderRef;
    }
    
    public void setSequenceNumber(SequenceNumber sequenceNumber)
    {
        this.sequenceNumber = sequenceNumber;
    }
    
    public void setOutstanding(long outstanding)
    {
        this.outstanding = outstanding;
    }

    public void setStatus(OrderStatus status)
    {
        synchronized(this)
        {
            this.status = status;
        }
    }

    /**
     * Compares by reference, which is exact for enum constants. For example, (Pending, Accepted)
     * succeeds only if the status is still Pending; otherwise it returns false and leaves the
     * status as it is.
     */
    public boolean testAndSetStatus(OrderStatus expectedOldStatus, OrderStatus status)
    {
        synchronized(this)
        {
            if(expectedOldStatus != this.status)
                return false;
            
            this.status = status;
            return true;
        }
    }
    
    public void setSenderRef(ActorRef senderRef)
    {
        this.senderRef = senderRef;
    }
    
    @Override
    public String toString()
    {
        // A new formatter per call, since SimpleDateFormat instances keep internal state and are
        // not safe to share between threads.
        SimpleDateFormat dateFormatter = new SimpleDateFormat(DATE_FORMAT_PREFERRED);
                
        return "Order[" + getSequenceNumber() + "::" 
                + getType() + ":"
                + getStock() + ":"
                + getSize() + "["
                + getOutstanding() + "]" + "@"
                + getPrice() + ":"
                + getReference() + ";"
                + getTrader() + (getTime() != null ? (":" + dateFormatter.format(getTime())) : "")
                + "]";
    }
    
    @Override
    public int hashCode()
    {        
        // Leaves out price, so orders that equals treats as equal within its price tolerance still
        // hash alike.
        return Objects.hashCode(reference, stock, trader, type, size);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof Order))
            return false;
    
        Order order = (Order)obj;
        
        // Prices match when they differ by less than 1e-10, e.g. 10.0 and 10.0 + 1e-12. Stock,
        // trader and type are dereferenced directly, so they must be non-null on this order.
        return Objects.equal(this.reference, order.reference) &&
               this.stock.equals(order.stock) &&
               this.trader.equals(order.trader) &&
               this.type.equals(order.type) &&
               Math.abs(this.price - order.price) < 1.0e-10 &&
               this.size == order.size;
    }
    
    public boolean hasSameOutstanding(Object obj)
    {
        if (!(obj instanceof Order))
            return false;
    
        Order order = (Order)obj;
        
        return this.outstanding == order.outstanding;
    }
    
    @Deprecated
    public Order() {} // Required for Externalizable

    //------------------------------------------------------------------------
    // java.io.Externalizable
    
    @Override
    public void writeExternal(ObjectOutput out)
        throws IOException
    {
        write(out);
        out.flush();
    }
    
    @Override
    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        read(in);
    }

    public void write(ObjectOutput out)
        throws IOException
    {
        // The nullable sequence number and reference are each preceded by a presence flag. Status,
        // trader and type have no flag and must be non-null, since writeUTF and toString reject
        // null. Enums travel as their names.
        out.writeBoolean(this.sequenceNumber != null);
        if (this.sequenceNumber != null)
            out.writeLong(this.sequenceNumber.getSequenceNumber());
        
        out.writeUTF(this.status.toString());
        out.writeUTF(this.trader);
        
        out.writeBoolean(this.reference != null);
        if (this.reference != null)
            out.writeUTF(this.reference);

        // Both actor references go through writeObject, so they must themselves be serializable; a
        // null senderRef is written as null.
        out.writeObject(this.stock);
        out.writeUTF(this.type.toString());
        out.writeDouble(this.price);
        out.writeLong(this.outstanding);
        out.writeLong(this.size);
        out.writeLong(this.time);
        out.writeObject(this.senderRef);
    }

    public void read(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        boolean hasSequenceNumber = in.readBoolean();
        // Only the counter value travels, so each order that is read gets its own new
        // SequenceNumber even if the writer shared one.
        this.sequenceNumber = hasSequenceNumber ? new SequenceNumber(in.readLong()) : null;
        
        // valueOf throws IllegalArgumentException if the name is not a constant of OrderStatus.
        this.status = OrderStatus.valueOf(in.readUTF());
        this.trader = in.readUTF();
        
        boolean hasReference = in.readBoolean();
        this.reference = hasReference ? in.readUTF() : null;        
        this.stock = (ActorRef)in.readObject();
        this.type = OrderType.valueOf(in.readUTF());
        this.price = in.readDouble();
        this.outstanding = in.readLong();
        this.size = in.readLong();
        this.time = in.readLong();
        this.senderRef = (ActorRef)in.readObject();
    }
}
