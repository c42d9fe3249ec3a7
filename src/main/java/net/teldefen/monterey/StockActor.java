/*
 * Runs trading for one stock as an actor, where the actor's own reference names the stock.
 * onMessage counts each recognised message type and passes it, with its sender, to the inherited
 * StockHandler methods; replies and broadcasts leave through the actor context. init must run
 * first because start, resume and both send paths read the stored context. Start sets up a new
 * OrderBook, suspend stops logging and returns the current book as state, and resume initializes
 * again from that book.
 */
package net.teldefen.monterey;

import java.io.Serializable;

import monterey.actor.Actor;
import monterey.actor.ActorContext;
import monterey.actor.ActorRef;
import monterey.actor.MessageContext;
import monterey.actor.annotation.PostStart;
import monterey.actor.trait.Suspendable;
import monterey.actor.trait.Terminable;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;

import net.teldefen.data.action.BroadcastRequest;
import net.teldefen.data.action.CancelAllOrders;
import net.teldefen.data.action.Order;
import net.teldefen.data.response.OrderUpdate;
import net.teldefen.service.OrderBook;
import net.teldefen.service.StockHandler;

/**
 * Processes trading requests for one specific stock
 */

public class StockActor extends StockHandler implements Actor, Suspendable, Terminable {
    private static final Logger LOG = new LoggerFactory().getLogger(StockActor.class);
    
    public static final String BROADCAST_TOPIC = "net.teldefen.monterey.stockactor.broadcast";

    private ActorContext context;

    // book keeping: count of each message type received
    private int order = 0;
    private int orderUpdate = 0;
    private int cancelAllOrders = 0;
    private int broadcastRequest = 0;

    public StockActor() {
        super();        
    }
    
    @Override
    public void init(ActorContext context) {
        this.context = context;
    }

    @Override
    public void onMessage(Object data, MessageContext messageContext) {
        ActorRef sender = messageContext.getSource();
        if (data instanceof Order) {
            order++;
            onOrder((Order) data, sender);
        } else if (data instanceof OrderUpdate) {
            orderUpdate++;
            onOrderUpdate((OrderUpdate) data, sender);
        } else if (data instanceof CancelAllOrders) {
            cancelAllOrders++;
            onCancelAllOrders((CancelAllOrders) data, sender);
        } else if (data instanceof BroadcastRequest) {
            broadcastRequest++;
            broadcastOrderBook();
        }
    }

    @PostStart
    public void start(Object state) {
        ActorRef stock = getStockFrom(this.context);
        super.initialize(stock, new OrderBook(stock));
      
        startLogging();
    }

    @Override
    public Serializable suspend() {
        stopLogging();
        
        // The live book held by bookManager is the suspended state; resume expects exactly this
        // object back.
        return this.bookManager.getOrderBook();
    }

    @Override
    public void resume(Object state) {
        // Any non-null state other than an OrderBook fails this cast with ClassCastException.
        super.initialize(getStockFrom(this.context), (OrderBook) state);
        
        startLogging();
    }

    @Override
    public void terminate(boolean force) {
        // Termination only stops logging; the book is neither returned nor cleared.
        stopLogging();
    }

    @Override
    public String toString() {
        return "StockActor[" + getStock() + "]";
    }

    /**
     * Both overrides route the handler's outgoing messages through the context: targeted messages
     * to one actor, broadcasts to BROADCAST_TOPIC, the topic PortfolioAggregatorActor subscribes
     * to.
     */
    @Override
    protected void send(ActorRef target, Serializable message) {
        this.context.sendTo(target, message);         
    }

    @Override
    protected void broadcast(Serializable message) { 
        this.context.publish(BROADCAST_TOPIC, message);
    }

    private static ActorRef getStockFrom(ActorContext context) {
        // the stock is identified by this actor's own reference
        return context.getSelf();
    }

    ////////////////////////////
    // book-keeping accessors

    public int getOrderCount() {
        return this.order;
    }

    public int getOrderUpdateCount() {
        return this.orderUpdate;
    }

    public int getCancelAllOrdersCount() {
        return this.cancelAllOrders;
    }

    public int getBroadcastRequestCount() {
        return this.broadcastRequest;
    }
}
