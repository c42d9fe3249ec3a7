package net.teldefen.data;

import java.io.Serializable;
import java.util.ArrayList;

import net.teldefen.data.response.OrderBookUpdate;

/**
 * A snapshot of one stock, built from an update plus the previous snapshot so trade statistics
 * carry across updates.
 */
public class PortfolioEntry
    implements Serializable
{
    private static final long serialVersionUID = 3957464119252171465L;

    public static class PriceVolume
        implements Serializable
    {
        private static final long serialVersionUID = -2597547718811726895L;
        public final double price;
        public final long volume;
        
        public PriceVolume(double price, long volume)
        {
            this.price = price;
            this.volume = volume;
        }
    }
    
    public final long lastUpdateTimeMillis;
    
    /**
     * The stock symbol/name
     */
    public final String stock;
    
    /**
     * The sequence number of the last order to arrive
     */
    public final long orderCount;
    
    /**
     * The top of the bid book
     */
    public final double bidPrice;
    
    /**
     * The top of the ask/offer book
     */
    public final double askPrice;
    
    /**
     * The last trade price
     */
    public final double lastTradePrice;
    
    /**
     * The total volume traded since last reset
     */
    public final long volume;
    
    /**
     * The time that the last trade was seen
     */
    public final long lastTradeTimeMillis;
    
    /**
     * The current trend (either +1: upwards, 0: stable or -1: downwards)
     */
    public final int trend;
    
    /**
     * The lowest price since last reset
     */
    public final double low;
    
    /**
     * The highest price since last reset
     */
    public final double high;
    
    /**
     * The price-volume steps for the bids. If empty then there are no bids.
     */
    public final PriceVolume[] bids;
        
    /**
     * The price-volume steps for the asks. If empty then there are no asks.
     */
    public final PriceVolume[] asks;
    
    public PortfolioEntry(OrderBookUpdate obu, PortfolioEntry previousEntry, long updateTimeMillis)
    {
        this.lastUpdateTimeMillis = updateTimeMillis;
        this.stock = obu.getStock().toString();
        this.orderCount = obu.getSequenceNumber().getSequenceNumber();
        // -1.0 marks an empty side of the book.
        this.bidPrice = obu.getTopOfBook(OrderType.BUY) != null ? obu.getTopOfBook(OrderType.BUY).getPrice() : -1.0;
        this.askPrice = obu.getTopOfBook(OrderType.SELL) != null ? obu.getTopOfBook(OrderType.SELL).getPrice() : -1.0;
        
        // -1.0 and 0 mean no trade seen yet, which holds when there is no previous entry.
        double _lastTradePrice = -1.0, _low = -1.0, _high = -1.0;
        long _volume = 0, _lastTradeTimeMillis = 0;
        int _trend = 0;
        
        if (previousEntry != null)
        {
            _lastTradeTimeMillis = previousEntry.lastTradeTimeMillis;
            _volume = previousEntry.volume;
            _lastTradePrice = previousEntry.lastTradePrice;
            _low = previousEntry.low;
            _high = previousEntry.high;
            _trend = previousEntry.trend;
        }
        
        OrderBookEntry lastTrade = obu.getLastTrade();        
        if (lastTrade != null)
        {
            // Sign of the move from the previous trade price. With no earlier trade that price is
            // -1.0, so any positive first trade gives +1.
            _trend = Double.compare(lastTrade.getPrice(), _lastTradePrice);
            // Local time at which the trade was seen, not the time stored in the trade entry.
            _lastTradeTimeMillis = System.currentTimeMillis();            
            // Adds the trade's volume on every update that carries a last trade.
            _volume += lastTrade.getVolume();
            _lastTradePrice = lastTrade.getPrice();
            
            // -1.0 is the unset marker, so the first trade sets both low and high.
            if (_low == -1.0 || _lastTradePrice < _low)
                _low = _lastTradePrice;
            
            if(_high == -1.0 || _lastTradePrice > _high)
                _high = _lastTradePrice;
        }
        
        this.lastTradePrice = _lastTradePrice;
        this.lastTradeTimeMillis = _lastTradeTimeMillis;
        this.volume = _volume;
        this.low = _low;
        this.high = _high;
        this.trend = _trend;
        
        this.bids = buildPriceVolumeArray(obu, OrderType.BUY);
        this.asks = buildPriceVolumeArray(obu, OrderType.SELL);
    }

    /**
     * Copies the depth in the update's order; an empty side gives an empty array, not null.
     */
    private static PriceVolume[] buildPriceVolumeArray(OrderBookUpdate obu, OrderType orderType)
    {
        ArrayList<OrderBookEntry> entries = obu.getDepthOfBook(orderType);
        PriceVolume[] result = new PriceVolume[entries.size()];
        for(int i = 0 ; i < entries.size() ; ++i)
        {
            OrderBookEntry obe = entries.get(i);
            result[i] = new PriceVolume(obe.getPrice(), obe.getVolume());
        }
        
        return result;
    }
}
