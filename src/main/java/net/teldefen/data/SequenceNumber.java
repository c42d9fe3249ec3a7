/*
 * Wraps a mutable long counter attached to orders and cancel requests. It offers plain and
 * randomly gated increments and a check that one number directly follows another.
 */
package net.teldefen.data;

import java.io.Serializable;

public class SequenceNumber implements Serializable
{
    private static final long serialVersionUID = 8065194620094219398L;

    private long sequenceNumber;

    public SequenceNumber(long sequenceNumber)
    {
        this.sequenceNumber = sequenceNumber;
    }
    
    public SequenceNumber(SequenceNumber obj)
    {
        this.sequenceNumber = obj.sequenceNumber;
    }
    
    public long getSequenceNumber()
    {
        return this.sequenceNumber;
    }
    
    public void setSequenceNumber(long sequenceNumber)
    {
        this.sequenceNumber = sequenceNumber;
    }
    
    public long incrementSequenceNumber()
    {
        this.sequenceNumber++;
        return this.sequenceNumber;
    }
    
    /**
     * Math.random() returns a value in [0, 1), so the counter advances with chance about barrier:
     * barrier 0.3 and a draw of 0.5 leave it unchanged, while a barrier of 1.0 or more always
     * advances it.
     */
    public long incrementSequenceNumber(double barrier)
    {
        if(Math.random() > barrier)
            return this.sequenceNumber;

        this.sequenceNumber++;
        return this.sequenceNumber;            
    }

    public long nextSequenceNumber()
    {
        return this.sequenceNumber + 1;
    }

    /**
     * A null predecessor and a value of 1 both count as in sequence; otherwise a last value of 4
     * accepts only 5.
     */
    public boolean sequential(SequenceNumber lastSeqNum)
    {
        if (lastSeqNum == null)
            return true;
        
        /*
         * If we are the first message then all is well
         */
        if(this.sequenceNumber == 1)
            return true;
                
        return this.sequenceNumber == lastSeqNum.nextSequenceNumber();
    }
    
    @Override
    public String toString()
    {
        return "" + this.sequenceNumber;
    }
}
