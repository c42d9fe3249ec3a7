package net.teldefen.monterey;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import monterey.logging.Logger;
import monterey.logging.LoggerFactory;

import net.teldefen.data.PortfolioEntry;
import net.teldefen.data.response.OrderBookUpdate;

/** Shared logic for two possible Implementations: PortfolioAggregatorActor and PortfolioAggregatorBean.
 *
 */
public class PortfolioAggregator {
    private static final Logger LOG = new LoggerFactory().getLogger(PortfolioAggregator.class);
    
    /** Accumulates the current state of the whole market. */
    private Map<String, PortfolioEntry> portfolio = new HashMap<String, PortfolioEntry>();    

    public PortfolioAggregator() {
        super();
    }

    /**
     * An Order Book for one stock has been updated
     *
     * That is, a new trade took place involving this stock
     *
     * @param obu The latest order book entry for that stock
     */
    public PortfolioEntry onOrderBookUpdate(OrderBookUpdate obu) {
        // Taken before logging and locking, so it records arrival time rather than when the map
        // changed.
        long updateTime = System.currentTimeMillis();

        if (LOG.isTraceEnabled()) {
            LOG.trace("Received OrderBookUpdate: {}", new Object[] { obu });
        }

        String stock = obu.getStock().toString();
        PortfolioEntry newEntry;
        
        // The read and put must be one locked step, or two concurrent updates for a stock could
        // chain on the same previous entry and lose one.
        synchronized (this.portfolio) {
            PortfolioEntry previousEntry = this.portfolio.get(stock);
            // previousEntry is null for a stock's first update.
            newEntry = new PortfolioEntry(obu, previousEntry, updateTime);
            this.portfolio.put(stock, newEntry);
        }
        return newEntry;
    }

    /**
     * 
     * @return the set of PortfolioEntry objects (one for each stock): Map(stockname => entry)
     */
    public Map<String, PortfolioEntry> getPortfolio() {
        synchronized (this.portfolio) {
            // Copied under the lock so callers can iterate without holding it; later updates do
            // not show in the copy.
            return new HashMap<String, PortfolioEntry>(portfolio);
        }
    }
    
    protected Serializable suspend() {
        // The cast holds because getPortfolio always returns a HashMap.
        return (Serializable) this.getPortfolio();
    }
    
    protected void resume(Map<String, PortfolioEntry> state) {
        // Resume only fills an empty aggregator; a null state leaves it empty.
        Preconditions.checkState(this.portfolio.isEmpty(), "resume called when existing portfolio is non-empty");
        if (state != null) {
            synchronized (this.portfolio) {
                this.portfolio.putAll(state);
            }
        }        
    }
}
