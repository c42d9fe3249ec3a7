/*
 * Starts a venue harness holding a portfolio aggregator, one actor per stock and four bots that
 * share a single trading configuration. It then prints the aggregator's latest broadcast portfolio
 * once a second. At the end it sends every bot a rate-0 behaviour, waits briefly, prints each
 * bot's trade count and shuts the venue down.
 */
package net.teldefen.example;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.bot.BotBehaviour;
import monterey.bot.BotVarianceConstant;
import monterey.venue.testharness.VenueTestHarness;

import net.teldefen.data.PortfolioEntry;
import net.teldefen.monterey.PortfolioAggregatorActor;
import net.teldefen.monterey.StockActor;
import net.teldefen.users.bot.TeldeFenBotActor;

/**
 * Runs a venue with three stocks, the portfolio aggregator and a few bots trading them, and prints
 * the published portfolio while it runs.
 *
 * Usage: VenueExample [seconds]
 */
public class VenueExample {
    private static final String[] STOCKS = { "IBM", "ORCL", "MSFT" };
    private static final int BOTS = 4;
    private static final double BOT_RATE = 10;

    public static void main(String[] args) throws Exception {
        int seconds = args.length > 0 ? Integer.parseInt(args[0]) : 10;
        VenueTestHarness venue = VenueTestHarness.Factory.newInstance("venue");

        // Holds the most recent broadcast map for the main loop to read. It starts as an empty
        // map, so lookups before the first broadcast return null instead of failing.
        final AtomicReference<Map<?, ?>> portfolio = new AtomicReference<Map<?, ?>>(Collections.emptyMap());
        // The handler is registered before the aggregator is created, so broadcasts can reach it
        // from the start. A payload that is not a Map throws ClassCastException here.
        venue.subscribe(PortfolioAggregatorActor.BROADCAST_TOPIC, (payload, messageContext) -> portfolio.set((Map<?, ?>) payload));
        venue.newActor(new ActorSpec(PortfolioAggregatorActor.class.getName(), "portfolio"));

        // LinkedHashMap keeps the stocks in STOCKS order. Each stock has weight 1.0 and constant
        // variance.
        Map<ActorRef, BotBehaviour.BotSegmentBehaviour> weights = new LinkedHashMap<ActorRef, BotBehaviour.BotSegmentBehaviour>();
        for (String stock : STOCKS) {
            ActorRef ref = venue.newActor(new ActorSpec(StockActor.class.getName(), stock));
            weights.put(ref, new BotBehaviour.BotSegmentBehaviour(1.0, BotVarianceConstant.INSTANCE));
        }
        // The single immutable config map, under the key "botBehaviour", is passed to every bot,
        // so all four trade at BOT_RATE with the same weights.
        Map<String, Serializable> config = Collections.<String, Serializable>singletonMap("botBehaviour",
                new BotBehaviour(BOT_RATE, BotVarianceConstant.INSTANCE, weights));
        List<ActorRef> bots = new ArrayList<ActorRef>();
        for (int i = 1; i <= BOTS; i++) {
            bots.add(venue.newActor(new ActorSpec(TeldeFenBotActor.class.getName(), "bot" + i, config)));
        }

        for (int s = 1; s <= seconds; s++) {
            Thread.sleep(1000);
            System.out.println("Portfolio after " + s + "s:");
            for (String stock : STOCKS) {
                // A stock with no entry yet is skipped, not printed.
                PortfolioEntry e = (PortfolioEntry) portfolio.get().get(stock);
                if (e != null) {
                    // %+d always shows the trend's sign, for example +1 or -2.
                    System.out.printf("  %-5s bid %8.2f  ask %8.2f  last %8.2f  volume %7d  trend %+d%n",
                            e.stock, e.bidPrice, e.askPrice, e.lastTradePrice, e.volume, e.trend);
                }
            }
        }

        for (ActorRef bot : bots) {
            // The rate argument is 0 where BOT_RATE was used, so trading stops before the counts
            // are read.
            venue.sendTo(bot, new BotBehaviour(0, BotVarianceConstant.INSTANCE));
        }
        // The half-second pause lets the bots handle the rate-0 message before their counts are
        // printed.
        Thread.sleep(500);
        for (ActorRef bot : bots) {
            System.out.println(bot + " traded " + ((TeldeFenBotActor) venue.getActorInstance(bot)).getTradeCount() + " times");
        }
        venue.shutdown();
    }
}
