/*
 * Keeps the shared portfolio map as an actor: once started it subscribes to the stock actors'
 * broadcast topic, folds each OrderBookUpdate into the map and republishes the whole map on its
 * own topic, ignoring any other message. Suspend hands out a copy of the map and resume loads it
 * back.
 */
package net.teldefen.monterey;

import java.io.Serializable;
import java.util.Map;

import monterey.actor.Actor;
import monterey.actor.ActorContext;
import monterey.actor.MessageContext;
import monterey.actor.annotation.PostResume;
import monterey.actor.annotation.PostStart;
import monterey.actor.annotation.PreSuspend;

import net.teldefen.data.PortfolioEntry;
import net.teldefen.data.response.OrderBookUpdate;

/**
 * Maintains the set of PortfolioEntries for the whole trading system
 */

public class PortfolioAggregatorActor extends PortfolioAggregator implements Actor {
    public static final String BROADCAST_TOPIC = "net.teldefen.monterey.portfolio-aggregator.broadcast";

    private ActorContext context;
    
    @Override
    public void init(ActorContext context) {
        this.context = context;
    }
    
    @PostStart
    public void start() {
        context.subscribe(StockActor.BROADCAST_TOPIC);
    }

    @Override
    public void onMessage(Object data, MessageContext messageContext) {
        if (data instanceof OrderBookUpdate) {
            onOrderBookUpdate((OrderBookUpdate) data);
            
            // getPortfolio returns a fresh copy, so subscribers never receive the live map.
            context.publish(BROADCAST_TOPIC, getPortfolio());
        }
    }

    @Override
    @PreSuspend
    public Serializable suspend() {
        return super.suspend();
    }
    
    @PostResume
    public void resume(Serializable state) {
        // A null state is skipped here, before the parent's empty-map check runs.
        if (state != null) {
            super.resume((Map<String, PortfolioEntry>) state);
        }
    }        
}
