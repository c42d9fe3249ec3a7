/*
 * Runs a StockHandler as a Monterey mediation segment. The nested factory builds one service and
 * one StockHandlerBackup per segment. initialize takes the stock symbol from the segment name and
 * the incoming state as the order book, starts logging and registers a depth metrics contributor.
 * doMediation routes each message to a handler by its runtime type, and shutdown stops logging and
 * hands the order book back as the segment's serialisable state. send and broadcast go through the
 * stored context, so initialize must run before either is used.
 */
package net.teldefen.monterey;

import com.cloudsoftcorp.monterey.control.workrate.api.WorkrateContributor;
import com.cloudsoftcorp.monterey.control.workrate.api.WorkrateItem;
import com.cloudsoftcorp.monterey.control.workrate.api.WorkrateReport;
import com.cloudsoftcorp.monterey.network.api.MediationSegmentService;
import com.cloudsoftcorp.monterey.network.api.MediationSegmentServiceFactory;
import com.cloudsoftcorp.monterey.network.api.SegmentServiceContext;
import com.cloudsoftcorp.monterey.network.api.SegmentStateBackup;
import com.cloudsoftcorp.monterey.network.api.SenderReference;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;

import net.teldefen.data.action.BroadcastRequest;
import net.teldefen.data.action.CancelAllOrders;
import net.teldefen.data.action.Order;
import net.teldefen.data.response.OrderUpdate;
import net.teldefen.service.OrderBook;

public class StockHandlerSegmentService extends StockHandler implements MediationSegmentService {
    public static class Factory implements MediationSegmentServiceFactory {
        @Override
        public MediationSegmentService newSegmentService(String segmentId) {
            return new StockHandlerSegmentService();
        }

        @Override
        public SegmentStateBackup newSegmentBackup(String segmentId) {
            return new StockHandlerBackup();
        }
    }
    private SegmentServiceContext context;
    
    public StockHandlerSegmentService() {
    }
    
    @Override
    public void initialize(SegmentServiceContext context, Object state) {
        this.context = context;
        String stock = context.getSegment();
        // The segment name doubles as the stock symbol, and state must be an OrderBook or null,
        // otherwise the cast throws ClassCastException.
        super.initialize(stock, (OrderBook)state);
        startLogging();

        // The contributor reads context and bookManager each time a report is built, so the depths
        // it reports are always current.
        context.getMetricSupport().registerWorkrateContributor(new EzbMetricsContributor());
    }
    
    @Override
    public Serializable shutdown() {
        stopLogging();
        // Returns the live order book as the segment's state, the same type initialize casts its
        // state argument to.
        return this.bookManager.getOrderBook();
    }
    
    @Override
    public void doMediation(SenderReference sender, Object data) {
        // Dispatch is by runtime type, checked in this order; any other message is dropped without
        // error, and a BroadcastRequest's own fields are never read.
        if (data instanceof Order) {
            onOrder((Order)data, sender);
        } else if (data instanceof OrderUpdate) {
            onOrderUpdate((OrderUpdate)data, sender);
        } else if (data instanceof CancelAllOrders) {
            onCancelAllOrders((CancelAllOrders)data, sender);
        } else if (data instanceof BroadcastRequest) {
            broadcastOrderBook();
        }
    }
    
    @Override
    public String toString() {
        return "StockHandler[" + getStock() + "]";
    }

    /**
     * context is null until initialize runs, so calling this or broadcast earlier throws
     * NullPointerException.
     */
    protected void send(SenderReference sender, Serializable data) {
        context.send(sender, data);
    }

    protected void broadcast(Serializable data) {
        context.broadcast(data);
    }
    
    /**
     * An inner class, so it reads the enclosing service's context and bookManager.
     */
    private class EzbMetricsContributor implements WorkrateContributor {
        @Override
        public void contributeWorkrateItems(WorkrateReport report) {
            EzbStockWorkrateItem stockItem = new EzbStockWorkrateItem(
                    context.getSegment(), 
                    bookManager.getDepthOfSellBook(),
                    bookManager.getDepthOfBuyBook());
            
            report.addItem(stockItem);
        }
    
        @Override
        public Collection<WorkrateItem> peekWorkrateItems() {
            // Builds the same item as contributeWorkrateItems, sell depth before buy depth, but
            // returns it instead of adding it to a report.
            EzbStockWorkrateItem stockItem = new EzbStockWorkrateItem(
                    context.getSegment(), 
                    bookManager.getDepthOfSellBook(),
                    bookManager.getDepthOfBuyBook());
            
            return Collections.<WorkrateItem>singletonList(stockItem);
        }
    }
}
