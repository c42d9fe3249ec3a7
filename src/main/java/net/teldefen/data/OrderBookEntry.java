/*
 * Holds one book level as a price, a volume and a creation time kept as epoch milliseconds. It can
 * be built from raw values, from an Order, by copying, or from a stream. Equality and hashing use
 * all three fields. writeExternal and readExternal delegate to the protected write and read, which
 * subclasses can override; those two must keep the same field order.
 */
package net.teldefen.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.Date;

import net.teldefen.data.action.Order;

public class OrderBookEntry implements Serializable, Externalizable
{
    private static final long serialVersionUID = 664806422813988129L;

    private double price;
    
    private long volume;
    
    /**
     * Stored as milliseconds rather than a Date, so getTime hands out a fresh Date on each call
     * and callers cannot change this entry through it.
     */
    private long time;
    
    public OrderBookEntry(double price, long volume, Date time)
    {
        this.price = price;
        this.volume = volume;
        this.time = time.getTime();
    }

    public OrderBookEntry(Order o)
    {
        this.price = o.getPrice();
        // Volume is the order's outstanding quantity, not its original size: an order of 100 with
        // 40 left gives volume 40.
        this.volume = o.getOutstanding();
        this.time = o.getTime().getTime();
    }
    
    public OrderBookEntry(OrderBookEntry obe)
    {
        this.price = obe.getPrice();
        this.volume = obe.getVolume();
        this.time = obe.getTime().getTime();
    }
    
    public OrderBookEntry(ObjectInput in)
        throws IOException
    {
        readExternal(in);
    }
    
    public OrderBookEntry()
    {        
    }
    
    public double getPrice()
    {
        return price;
    }

    public long getVolume()
    {
        return volume;
    }
    
    public Date getTime()
    {
        return new Date(time);
    }

    
    //------------------------------------------------------------------------
    // java.lang.Object

    @Override
    public String toString()
    {
        return "OrderBookEntry[" + getPrice() + ":" + getVolume() + ":" + getTime() + "]";
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof OrderBookEntry))
            return false;
        
        OrderBookEntry obe2 = (OrderBookEntry) obj;
        
        if (price != obe2.price) return false;
        if (volume != obe2.volume) return false;        
        if (time != obe2.time) return false;
        
        return true;
    }
    
    @Override
    public int hashCode()
    {
        // Adds the price's Double hash, volume times 737 and the millisecond time in long
        // arithmetic, then keeps the low 32 bits of the sum.
        return (int)(new Double(price).hashCode() + volume * 737 + time);
    }

    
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
        throws IOException
    {
        read(in);
    }

    
    //------------------------------------------------------------------------

    protected void write(ObjectOutput out)
        throws IOException
    {
        // Fixed layout of 24 bytes (double price, long volume, long time); read must consume them
        // in this same order.
        out.writeDouble(price);
        out.writeLong(volume);
        out.writeLong(time);
    }

    protected void read(ObjectInput in)
        throws IOException
    {
        price = in.readDouble();
        volume = in.readLong();
        time = in.readLong();
    }
}
