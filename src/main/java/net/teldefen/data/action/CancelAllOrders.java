/*
 * A request message naming a trader and a stock actor. Its sequence number starts null and is
 * filled in later through setSequenceNumber.
 */
package net.teldefen.data.action;

import java.io.Serializable;

import monterey.actor.ActorRef;

import net.teldefen.data.SequenceNumber;

public class CancelAllOrders implements Serializable
{
    private static final long serialVersionUID = 6783924496108007307L;

    /**
     * Adds no fields or behaviour, so it differs from CancelAllOrders only in its runtime class.
     */
    public static class Trace extends CancelAllOrders
    {
        private static final long serialVersionUID = 1L;
        
        public Trace(String trader, ActorRef stock)
        {
            super(trader, stock);
        }
    }
    
    /**
     * Mutable and null until assigned, unlike the final trader and stock; toString prints "null"
     * for it until then.
     */
    private SequenceNumber sequenceNumber = null;
    private final ActorRef stock;
    private final String trader;
    
    public CancelAllOrders(String trader, ActorRef stock)
    {
        this.trader = trader;
        this.stock = stock;        
    }

    /**
     * The trader making this request
     */
    public String getTrader()
    {
        return this.trader;
    }

    /**
     * The stock
     */
    public ActorRef getStock()
    {
        return this.stock;
    }

    /**
     * Sequence number for trace. null signifies that this has still to be assigned
     */
    public SequenceNumber getSequenceNumber()
    {
        return this.sequenceNumber;
    }

    public void setSequenceNumber(SequenceNumber sequenceNumber)
    {
        this.sequenceNumber = sequenceNumber;
    }

    @Override
    public String toString()
    {
        return "CancelAllOrders[" + getSequenceNumber() + "::" 
                + getTrader()
                + "]";
    }
}
