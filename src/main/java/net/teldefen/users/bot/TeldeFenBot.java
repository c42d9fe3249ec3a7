/*
 * Simulates one trading user for the bot framework. Each call to makeMediationRequest draws a
 * random number and subtracts the general chances from it in turn. The first subtraction that
 * reaches zero or below picks the action: cancel everything, cancel one stock's orders, trade
 * against or step into the spread, cancel a random live order, or place an order priced off the
 * top of the book. The inner BotUserSession hooks the session callbacks. It records outbound
 * orders, drops them from ordersNeedingResponse when an update arrives, purges finished blotters
 * and feeds round-trip times into the last, rolling and max figures. onIterationBegin periodically
 * logs these figures. initializeBot must run first, since it creates the session every other
 * method uses.
 */
package net.teldefen.users.bot;

import com.cloudsoftcorp.monterey.network.api.ClientGatewayContext;
import com.cloudsoftcorp.monterey.network.api.LppClientGateway;
import com.cloudsoftcorp.monterey.network.bot.AbstractCdmUserBot;
import com.cloudsoftcorp.monterey.network.bot.BotBehaviour;
import com.cloudsoftcorp.util.Loggers;
import com.cloudsoftcorp.util.StringUtils;
import com.cloudsoftcorp.util.TimeUtils;
import com.cloudsoftcorp.util.exception.ExceptionUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import monterey.actor.ActorRef;

import net.teldefen.data.TeldeFenLoggers;
import net.teldefen.data.OrderBookEntry;
import net.teldefen.data.OrderStatus;
import net.teldefen.data.OrderType;
import net.teldefen.data.action.Order;
import net.teldefen.data.response.InvalidOrderException;
import net.teldefen.data.response.OrderBookUpdate;
import net.teldefen.data.response.OrderUpdate;
import net.teldefen.data.response.Trade;
import net.teldefen.monterey.TeldeFenGateway;
import net.teldefen.users.TradeBlotter;
import net.teldefen.users.UserSession;

public class TeldeFenBot extends AbstractCdmUserBot<TeldeFenBotParametersGeneral, TeldeFenBotParametersPerStock> {
    private static final Logger LOG = Loggers.getLogger(TeldeFenBot.class);

    private UserSession session;
    /**
     * When true, a cancel-all acknowledgement makes the session call stopTrading.
     */
    boolean stopOnCancel = false;
    long lastBackoffTime = Long.MIN_VALUE;
    long maxRollingRoundTrip = 2000;
    long maxOutstandingOrders = 300;
    /**
     * Minimum gap between FINE progress lines in onIterationBegin; zero or a negative value turns
     * them off.
     */
    protected long printUpdatePeriodMillis = 10000;
    long lastPrintUpdateTime = System.currentTimeMillis();
    int numSent = 0;
    TradeStats stats = new TradeStats();
    long lastUpdateTime = System.currentTimeMillis();
    long updatePeriod = 20000;
    long lastUpdateTxnCount = 0;
    /**
     * Incremented once per placed order and joined to the user id to make each order reference.
     */
    long txnCount = 0;
    int totalTrades = 0;
    long maxRoundTripTime = -1;
    long lastRoundTripTime = -1;
    /**
     * Moving average with weight 1/rollCount: at rolling 100 and a new sample of 200, it becomes
     * 100*9/10 + 200/10 = 110.
     */
    double rollingRoundTripTime = 0;
    double rollCount = 10;
    
    /**
     * Keyed by order reference. The request loop and the session callbacks both change it, so it
     * is a concurrent map.
     */
    protected Map<String,Object> ordersNeedingResponse = new ConcurrentHashMap<String,Object>();

    
    @Override
    public void initializeBot(String botName, LppClientGateway aClientConnection, ClientGatewayContext context) {
        // Both checks run only when assertions are enabled; the second means initializeBot is
        // meant to run once per bot.
        assert aClientConnection instanceof TeldeFenGateway;
        assert (this.session==null);
        session = new BotUserSession(botName, (TeldeFenGateway)aClientConnection);
        super.initializeBot(botName, aClientConnection, context);
    }
    
    public void stop() {
        // Only warns about live orders; it does not end trading itself.
        if (session.isSessionActive()) {
            logIfHasActiveTrades();
        }
    }
        
    private void logIfHasActiveTrades() {
        boolean onlyInactiveOrdersFound = true;
        for (Map<String,TradeBlotter> tradeBlotter : session.getTradeBlotters()) {
            for (TradeBlotter blotter : tradeBlotter.values()) {
                // Any status other than filled, cancelled, rejected or expired counts as still
                // active.
                if (!canPurge(blotter.getStatus()))
                    onlyInactiveOrdersFound = false;
            }
        }
        if (!onlyInactiveOrdersFound)
            LOG.warning("bot "+this+" stopping while trades still active");
    }
    
    public UserSession getUserSession() { return session; }
    
    public void setShutdownOnCancel(boolean shutdownOnCancel) {
        stopOnCancel = shutdownOnCancel;
    }

    @Override
    protected void onError(Exception e) {
        super.onError(e);
        session.complain("bot "+this+" ending due to "+e, e);
    }

    @Override
    protected void onMissingBotParameters(BotBehaviour<TeldeFenBotParametersGeneral, TeldeFenBotParametersPerStock> params) {
        super.onMissingBotParameters(params);
        // Defaults are installed only for bots with a peak rate above effectively zero; idle bots
        // stay without parameters.
        if (params.getPeakRateMsgsPerSec()>0.0000001) {
            LOG.warning("bot "+this+" missing bot parameters, using defaults");
            params.setAppCustomBotParameters(new TeldeFenBotParametersGeneral());
            for (BotBehaviour.BotSegmentBehaviour<TeldeFenBotParametersPerStock> seg : params.getSegmentBehaviours().values()) {
                seg.setAppCustomBotParameters(new TeldeFenBotParametersPerStock(seg.getSegmentId()));
            }
        }
    }

    
    @Override
    public void makeMediationRequest(BotBehaviour.BotSegmentBehaviour<TeldeFenBotParametersPerStock> segment, TeldeFenBotParametersGeneral paramsLocal) throws InterruptedException {
        try {
            // Value in [0,1), reduced by each chance in turn. With the defaults, 0.12 passes the
            // inverse branch (0.12-0.1=0.02) and lands in the trade branch (0.02-0.05 <= 0).
            double whatToDo = Math.random();
            if ((whatToDo-=paramsLocal.cancelAllInAllSegmentsChance) < 0) {
                LOG.fine(this+" cancelling all orders in all segments");
                session.cancelAllOrdersAllStocks();
                return;
            }
            
            // Without a segment only the global cancel above can happen.
            if (segment==null) return;
            String segId = segment.getSegmentId();
            
            if ((whatToDo-=paramsLocal.cancelAllInOneSegmentChance) < 0) {
                session.cancelAllOrdersInStock(new ActorRef(segId));
                return;
            }
            
            OrderBookUpdate segOrderBook = session.getOrderBook(new ActorRef(segId));
            OrderType orderType = Math.random()>0.5 ? OrderType.BUY : OrderType.SELL;
            OrderBookEntry topOfBook = null, altTopOfBook = null;
            
            if (segOrderBook!=null) {
                topOfBook = segOrderBook.getTopOfBook(orderType);
                altTopOfBook = segOrderBook.getTopOfBook(orderType.flip());
            }

            double orderPrice;
            long orderVolume = -1;
            TeldeFenBotParametersPerStock segParams = segment.getAppCustomBotParameters();
            
            // The subtraction happens even when the opposite side is empty; the draw then simply
            // falls through to later branches.
            if ((whatToDo-=paramsLocal.inverseChance) <= 0 && altTopOfBook!=null) {
                // Prices near the opposite best price, offset by a random fraction of volatility
                // with the sign reversed.
                orderPrice = orderType.moveAwayFromTop(altTopOfBook.getPrice(), -segParams.volatility * Math.random());
            } else if ((whatToDo-=paramsLocal.tradeChance) <= 0 && altTopOfBook!=null) {
                orderPrice = altTopOfBook.getPrice();
                // The multiplier is between 1 and 2 and is exactly 1 whenever the random value is
                // at most 0.5. For example, a volume of 100 with random 0.8 gives 160.
                orderVolume = (long)(altTopOfBook.getVolume() * Math.max(Math.random()*2, 1));
            } else if (topOfBook==null) {
                // An empty own side of the book is seeded from the stock's starting price and
                // volume.
                orderPrice = segParams.getStartingPrice();
                orderVolume = segParams.getStartingVolume();
            } else if ((whatToDo-=paramsLocal.orderInSpread) <= 0) {
                // try to order in spread
                if (altTopOfBook!=null) {
                    // Linear interpolation between the two tops: 10.00 and 10.10 with random 0.4
                    // give 10.04.
                    orderPrice = topOfBook.getPrice() + ((altTopOfBook.getPrice()-topOfBook.getPrice()) * Math.random());
                } else {
                    orderPrice = orderType.moveAwayFromTop(topOfBook.getPrice(), -segParams.volatility * Math.random());
                }
            } else {
                // try to cancel order
                // throw the dice
                Map<String,TradeBlotter> tradeBlotter = session.getTradeBlotterForStock(new ActorRef(segId), true);
                // The chance grows as the blotter exceeds its target; a blotter well under target
                // is never chosen for cancelling.
                if (Math.random()<computeCancelChance(paramsLocal.targetBlotterSizeApprox, tradeBlotter.size())) {
                    // try cancel somebody
                    // pick random by throwing dice again
                    int which =(int)(Math.random() * tradeBlotter.size());
                    Iterator<Map.Entry<String,TradeBlotter>> entries = tradeBlotter.entrySet().iterator();
                    // note: thread doesn't own collection, could have disappeared
                    try {
                        // If the map has shrunk meanwhile, next throws NoSuchElementException,
                        // which is caught below.
                        while (which-- > 0) {
                            entries.next();
                        }
                        do {
                            Map.Entry<String,TradeBlotter> orderToCancel = entries.next();
                            TradeBlotter blotter = orderToCancel.getValue();
                            if (blotter == null) {
                                if (LOG.isLoggable(Level.FINER)) LOG.log(Level.FINER, "Null trade blotter for reference: " + orderToCancel.getKey() + " from " + tradeBlotter.getClass().toString() + " ignoring");
                            }
                            else {
                                OrderStatus status = blotter.getStatus();
                                // Only orders still live on the book are cancelled; a successful
                                // or rejected cancel both end this request without placing an
                                // order.
                                if (status.isAccepted() || status.isPartial()) {
                                    try {
                                        session.cancelOrder(blotter);
                                        return;
                                    } catch (InvalidOrderException e) {
                                        // will get rejected if somebody else has grabbed in flight and marked complete
                                        if (LOG.isLoggable(Level.FINE)) LOG.log(Level.FINE, this + " could not cancel; likely another thread changed its state in flight: "+blotter+" ("+blotter.getStatus()+"/"+status+")");
                                        // some other thread will do this for us
                                        return;
                                    }
                                } else if (canPurge(status)) {
                                    if (LOG.isLoggable(Level.FINER)) LOG.finer(this + " purging " + blotter + " on cancel attempt");
                                    // Purges the finished entry straight from the shared blotter
                                    // map through its iterator.
                                    entries.remove();
                                }
                            }
                        } while (entries.hasNext());
                        // couldn't find an active order
                    } catch (NoSuchElementException e) {
                        if (LOG.isLoggable(Level.FINER)) LOG.log(Level.FINER, this + " looking for order to cancel, had exception, probably race with someone updating map " + e, e);
                    }
                }
                // whatever else happened, if there was nothing to cancel then place order anyway
                orderPrice = orderType.moveAwayFromTop(topOfBook.getPrice(), segParams.volatility);
            }

            // Most branches leave the volume at -1, which gives a random volume from 1 to
            // stepVolume*10.
            if (orderVolume <= 0) {
                orderVolume = (long)(segParams.stepVolume*10*Math.random())+1;
            }
            
            // round the price to cents and the volume up to a multiple of stepVolume
            orderPrice = Math.round(orderPrice*100.0)/100.0;
            // Rounds up to a multiple of stepVolume: 23 with a step of 10 gives (23+9)/10*10 = 30.
            orderVolume = ((orderVolume + (segParams.stepVolume-1)) / segParams.stepVolume) * segParams.stepVolume;
            
            // check price and volume for accidental problems
            if (orderPrice<=0) {
                LOG.warning(this+" tried to set orderPrice "+orderPrice+"; correcting");
                orderPrice = segParams.startingPrice;
            }
            if (orderVolume<=0) {
                LOG.warning(this+" tried to set orderVolume "+orderVolume+"; correcting");
                orderVolume = segParams.stepVolume;
            }
            
            Order order = session.placeNewOrder(new ActorRef(segParams.getSegmentName()), session.getUserId()+"-"+StringUtils.makePaddedString(""+(txnCount++), 5, "0", ""), orderType, orderPrice, orderVolume);
        
            numSent ++;
            
            // replace only overwrites an entry that is still present, so an order whose update has
            // already removed it is not added back.
            ordersNeedingResponse.replace(order.getReference(), order);
        } catch (Exception e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }

    /**
     * True for final states only; such blotters may be dropped from the maps.
     */
    private boolean canPurge(OrderStatus status) {
        if (status.isFilled() || status.isCancelled() || status.isRejected() || status.isExpired()) return true;
        return false;
    }
     
    public void setPrintUpdatePeriodMillis(long printUpdatePeriodMillis) { this.printUpdatePeriodMillis = printUpdatePeriodMillis; }

    /**
     * Chance of trying to cancel an order in a stock, given the target blotter size
     * and the current number of orders in that stock's blotter.
     */
    private double computeCancelChance(int estBlotterSize, int size) {
        // Example with a target of 200: a size of 400 gives 1.0 and 300 gives 0.75 (above target).
        // A size of 200 gives 0.5, 150 gives about 0.33, and 100 or fewer gives zero or below.
        if (size==0) return 0.0;
        // A target of zero or less always asks for a cancel when there is something to cancel.
        if (estBlotterSize<=0) return 1.0;
        if (estBlotterSize < size) {
            return 0.5*size/estBlotterSize;
        } else {
            return (2.0-((double)estBlotterSize/size))/2.0;
        }
    }
    
    @Override
    protected void onIterationBegin() {
        super.onIterationBegin();
        // lastPrintUpdateTime is reset only in getUpdateMessageAndClear, so with FINE off this
        // test stays true but nothing is logged.
        if (printUpdatePeriodMillis>0 && lastPrintUpdateTime+printUpdatePeriodMillis < System.currentTimeMillis()) {
            if (TeldeFenLoggers.TELDEFEN_CLIENT.isLoggable(Level.FINE)) {
                String msg = getUpdateMessageAndClear();
                TeldeFenLoggers.TELDEFEN_CLIENT.fine(msg);
            }
        }
    }

    /**
     * Resets the print timer, the sent count and the max round trip. The last and rolling
     * round-trip values are left as they are.
     */
    public String getUpdateMessageAndClear() {
        lastPrintUpdateTime = System.currentTimeMillis();
        long size = 0, count=0, max = 0;
        for (Map<String,TradeBlotter> blotters : session.getTradeBlotters()) {
            if (blotters.size()>max) {
                max = blotters.size();
            }
            count++;
            size += blotters.size();
        }
        // The average blotter size uses integer division. The rolling value is multiplied by one
        // million for the nanosecond formatter.
        String msg = ""+this+" sent "+numSent+", waiting on "+ordersNeedingResponse.size()+"; "+
                "blotters "+count+" total"+((count>0) ? ", size avg "+(size/count)+" max "+max : "")+"; "+
                "RTT last "+TimeUtils.makeTimeString(lastRoundTripTime)+", "+
                "roll "+TimeUtils.makeTimeStringNano(Math.round(rollingRoundTripTime*1000000))+", "+
                "max "+TimeUtils.makeTimeString(maxRoundTripTime);
        numSent = 0;
        maxRoundTripTime = 0;
        return msg;
    }

    public int getNumSentSinceLastUpdateMessage() {
        return numSent;
    }
    
    /**
     * Removes every blotter in a final state from all per-stock maps, using each map's iterator.
     */
    public void clearInactiveOrders() {
        Iterator<ConcurrentHashMap<String, TradeBlotter>> tbi = session.getTradeBlotters().iterator();
        while (tbi.hasNext()) {
            Map<String, TradeBlotter> tradeBlotter = tbi.next();
            Iterator<TradeBlotter> i = tradeBlotter.values().iterator();
            while (i.hasNext()) {
                TradeBlotter blotter = i.next();
                if (canPurge(blotter.getStatus())) {
                    if (LOG.isLoggable(Level.FINER)) LOG.finer(this + " purging " + blotter + " on clearInactiveOrders call");
                    i.remove();
                }
            }
        }
    }

    public TradeStats getStats() {
        return stats;
    }
    
    public void setUpdatePeriodMillis(long updatePeriodMillis) {
        this.updatePeriod = updatePeriodMillis;
    }

    public Map<String,Object> getOrdersNeedingResponse() { return ordersNeedingResponse; }
    
    public TradeBlotter getBlotterOfOrder(Order o) {
        // Passes false and handles a missing map by returning null.
        Map<String,TradeBlotter> tradeBlotter = session.getTradeBlotterForStock(o.getStock(), false);
        if (tradeBlotter==null) return null;
        return tradeBlotter.get(o.getReference());
    }

    public boolean isWaitingForResponse() {
        return !ordersNeedingResponse.isEmpty();
    }

    /**
     * A non-static inner class, so its callbacks update the enclosing bot's counters and response
     * map.
     */
    public class BotUserSession extends UserSession {
        public BotUserSession(String username, TeldeFenGateway serverConnection) {
            super(username, serverConnection);
        }

        @Override
        protected boolean onTradeInternal(Trade t) {
            totalTrades++;
            
            return super.onTradeInternal(t);
        }

        @Override
        protected Order onOrderUpdateInternal(OrderUpdate u) {
            Order result = super.onOrderUpdateInternal(u);
            
            if (result != null ) {
                
                // Any update counts as the awaited response, whatever its status.
                ordersNeedingResponse.remove(result.getReference());
                
                Map<String,TradeBlotter> tradeBlotter = session.getTradeBlotterForStock(result.getStock(), true);
                TradeBlotter blotter;
                
                
                // A final order is removed from its blotter map, and the removed value supplies
                // the round-trip time. A live order uses the result itself when it is a blotter,
                // otherwise the mapped blotter.
                if (canPurge(result.getStatus())) {
                    if (LOG.isLoggable(Level.FINER)) LOG.finer(this + " purging " + result + " on update");
                    blotter = tradeBlotter.remove(result.getReference());
                } else if (result instanceof TradeBlotter) {
                    blotter = (TradeBlotter)result;
                } else {
                    blotter = tradeBlotter.get(result.getReference());
                }
                
                if (blotter != null) {
                    lastRoundTripTime = blotter.getRoundTripTime();
                    // Tracer orders slower than 500 are logged at INFO.
                    if (blotter.wasTracer() && lastRoundTripTime>500) {
                        LOG.info("TRACE: took "+TimeUtils.makeTimeString(lastRoundTripTime)+" for "+blotter);
                    }
                    rollingRoundTripTime = (rollingRoundTripTime*(rollCount-1))/rollCount + ((lastRoundTripTime*1.0)/rollCount);
                    if (maxRoundTripTime < lastRoundTripTime) {
                        maxRoundTripTime = lastRoundTripTime;
                    }
                }
            }
            return result;
        }

        @Override
        protected void recordOutboundOrder(String orderRef, Order order) {
            super.recordOutboundOrder(orderRef, order);
            // Marks the order as awaiting a response; the stats record it only if enabled.
            ordersNeedingResponse.put(orderRef, order);
            getStats().updateWithOrder(order);
        }

        @Override
        public void sessionTerminated(Object reason) {
            // Stops the bot's trading loop before the superclass handles termination.
            TeldeFenBot.this.stopTrading();
            super.sessionTerminated(reason);
        }

        @Override
        public void cancelAllOrdersAck() {
            super.cancelAllOrdersAck();
            if (stopOnCancel) {
                // Resolves to this inner class's stop, which calls stopTrading, not the bot's stop
                // that only logs.
                stop();
            }
        }

        @Override
        public void stop() {
            stopTrading();
        }
        
    }
    
    
    /**
     * Counters about cancels and delays, plus an optional list of outbound orders, measured
     * between snapshot marks.
     */
    public class TradeStats {
        public int numSuppressedWhileCancelling = 0;
        public int numCancelAll = 0;
        public int numExtraDelay = 0;
        public long millisExtraDelay = 0;
        private boolean enabled = false;
        List<Order> orders = new ArrayList<Order>();
        long markTime = System.currentTimeMillis();
        long lapTime = System.currentTimeMillis();

        public void setEnabled(boolean enabled) { this.enabled = enabled; }
        public boolean isEnabled() { return enabled; }

        private void updateWithOrder(Order o) {
            // Orders are kept only while enabled, so the list does not grow otherwise.
            if (isEnabled()) orders.add(o);
        }

        public void updateWithCancelAll() {
            numCancelAll ++;
        }

        public void updateWithExtraDelay(long diff) {
            numExtraDelay ++;
            millisExtraDelay += diff;
        }

        public void updateWithSuppressedWhileCancelling() {
            numSuppressedWhileCancelling ++;
        }

        /**
         * The order list is always handed over and replaced; counters and the mark reset only when
         * clear is true. lapTime takes the mark after any reset: with mark 1000, now 6000 and
         * clear true, the snapshot's period is 5000; without clear it is 0.
         */
        public TradeStats getSnapshot(boolean clear) {
            TradeStats result = new TradeStats();
            result.orders = orders;
            orders = new ArrayList<Order>();
            result.markTime = markTime;
            if (clear) markTime = System.currentTimeMillis();
            result.lapTime = markTime;
            result.numSuppressedWhileCancelling = numSuppressedWhileCancelling;
            if (clear) numSuppressedWhileCancelling = 0;
            result.numCancelAll = numCancelAll;
            if (clear) numCancelAll = 0;
            result.numExtraDelay = numExtraDelay;
            if (clear) numExtraDelay = 0;
            result.millisExtraDelay = millisExtraDelay;
            if (clear) millisExtraDelay = 0;
            return result;
        }

        public List<Order> getOrders() {
            return orders;
        }

        public long getPeriod() {
            // Meaningful on snapshots; on the live object both times are set at construction and
            // never moved apart.
            return lapTime-markTime;
        }

    }

    public void cancelAllTrades() {
        // Passes false to the session's cancel-all, unlike the no-argument form used in
        // makeMediationRequest.
        session.cancelAllOrdersAllStocks(false);
    }

}
