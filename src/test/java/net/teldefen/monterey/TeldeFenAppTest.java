/*
 * Runs a load scenario in which bot actors trade across many stock actors and checks that every
 * stock's order book keeps moving. Before each test, ten stocks named stock1 to stock10 are
 * created. The test then starts thirty bots, each given a behaviour that spreads its activity
 * evenly over all stocks, and keeps the latest book broadcast from each stock. It polls for up to
 * 20 seconds until every stock has reported with a sequence number above 25 and at least two book
 * entries. Afterwards, every bot is sent a zero-rate behaviour.
 */
package net.teldefen.monterey;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.actor.MessageContext;
import monterey.actor.MessageListener;
import monterey.bot.BotBehaviour;
import monterey.bot.BotVarianceConstant;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.test.TestUtils;
import monterey.venue.testharness.VenueTestHarness;

import net.teldefen.data.OrderBookEntry;
import net.teldefen.data.OrderType;
import net.teldefen.data.SequenceNumber;
import net.teldefen.data.response.OrderBookUpdate;
import net.teldefen.users.bot.TeldeFenBotActor;

import org.testng.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class TeldeFenAppTest {
    private static final Logger LOG = new LoggerFactory().getLogger(TeldeFenAppTest.class);
    
    /**
     * Longer than the single-stock tests, because the bots need time to build enough traffic on
     * every stock.
     */
    private static final long TIMEOUT_MS = 20000;
    private static final int NUM_STOCKS = 10;
    private static final int NUM_BOTS = 30;
    /**
     * Passed as the bot's overall rate when building each behaviour.
     */
    private static final int BOT_AVG_WORKRATE = 20;
    
    private VenueTestHarness harness;
    private List<ActorRef> stockRefs;
    private List<String> stockNames;
    
    /**
     * alwaysRun makes TestNG run the setup regardless of group selection.
     */
    @BeforeMethod(alwaysRun = true)
    public void setupHarness() {
        harness = VenueTestHarness.Factory.newInstance("activemq");
        
        stockRefs = new ArrayList<>(NUM_STOCKS);
        stockNames = new ArrayList<>(NUM_STOCKS);
        
        // create a number of stocks
        for (int i = 1; i <= NUM_STOCKS; ++i) {
            String stockName = "stock" + i;
            ActorRef stockRef = harness.newActor(new ActorSpec(StockActor.class.getName(), stockName));
            stockNames.add(stockName);
            stockRefs.add(stockRef);
        }
    }
    
    @AfterMethod(alwaysRun = true)
    public void tearDownHarness() {
        // The null check covers a setup that failed before the harness was assigned.
        if (harness != null) harness.shutdown();
    }
    
    @Test
    public void testManyStocksAndBotsHaveMatchingTrades() throws Exception {
        // create a number of bots that trade across all stocks
        List<ActorRef> bots = new ArrayList<>();
        // Keyed by stock, so only each stock's latest broadcast is kept; a ConcurrentHashMap
        // allows listener-thread writes while the test thread reads.
        final Map<ActorRef, OrderBookUpdate> orderBookUpdates = new ConcurrentHashMap<ActorRef, OrderBookUpdate>();
        
        // set up listener for stockactor broadcast
        harness.subscribe("net.teldefen.monterey.stockactor.broadcast", new MessageListener() {
            @Override
            public void onMessage(Object payload, MessageContext messageContext) throws Exception {
                OrderBookUpdate update = (OrderBookUpdate) payload;
                orderBookUpdates.put(update.getStock(), update);
            }});
        
        // create bots
        for (int i = 0; i < NUM_BOTS; i++) {
            BotBehaviour botBehaviour = newBotBehaviour(BOT_AVG_WORKRATE, stockRefs);
            Map<String, ? extends Serializable> config = ImmutableMap.of("botBehaviour", botBehaviour);
            // The behaviour reaches the bot through the config map under the key "botBehaviour";
            // the raw Map cast drops the wildcard type so the map can be handed to ActorSpec.
            ActorRef bot = harness.newActor(new ActorSpec(TeldeFenBotActor.class.getName(), "bot" + i, (Map) config));
            bots.add(bot);
        }

        
        // wait for timeout check that orderbook sizes and verify list of orderbooks from each stockhandler
        TestUtils.assertSucceedsEventually(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Requiring the key set to equal all stock refs means that every one of the ten
                // stocks must have broadcast at least once.
                Assert.assertEquals(orderBookUpdates.keySet(), ImmutableSet.copyOf(stockRefs));
                
                for (OrderBookUpdate update : orderBookUpdates.values()) {
                    ActorRef stock = update.getStock();
                    int size = update.getSize();
                    ArrayList<OrderBookEntry> depthBuy = update.getDepthOfBook(OrderType.BUY);
                    ArrayList<OrderBookEntry> depthSell = update.getDepthOfBook(OrderType.SELL);
                    double totalValueTraded = update.getTotalValueTraded();
                    long totalVolumeTraded = update.getTotalVolumeTraded();
                    SequenceNumber seqNum = update.getSequenceNumber();
                    String msg = String.format("stock=%s; size=%d; depthBuy=%d; depthSell=%d; seqNum=%s; totalVolumeTraded=%d; totalValueTrade=%f",
                            stock, size, depthBuy.size(), depthSell.size(), seqNum, totalVolumeTraded, totalValueTraded);
                    LOG.trace(msg);
                    
                    // A sequence number above 25 and a book of at least two entries show that the
                    // bots kept sending orders and that not every order traded away.
                    Assert.assertTrue(seqNum.getSequenceNumber() > 25L, msg);
                    Assert.assertTrue(size >= 2, msg);
                }
                return null;
            }}, TIMEOUT_MS);
        
        // set all bots to rate of 0.0
        for (ActorRef botRef : bots) {
            BotBehaviour off = new BotBehaviour(0.0, BotVarianceConstant.INSTANCE);
            harness.sendTo(botRef, off);
        }
    }
    
    /**
     * Creates a BotBehaviour with the specified level of activity.  The participating
     * stocks will be the specified list of stocks with equal weighting.
     * 
     * @param rate overall level of activity of the bot (utilization)
     * @param actors any stocks that will participate in trade activity
     * @return a bot behaviour based on the input parameters, all with unit weights
     */
    private BotBehaviour newBotBehaviour(int rate, List<ActorRef> actors) {
        // A LinkedHashMap keeps the stocks in the order given, and the same 1.0 weight for each
        // makes them equally likely segments.
        Map<ActorRef,BotBehaviour.BotSegmentBehaviour> weightsBySegment = new LinkedHashMap<>();
        for (ActorRef actorRef : actors) {
            weightsBySegment.put(actorRef, new BotBehaviour.BotSegmentBehaviour(1.0d, BotVarianceConstant.INSTANCE));
        }
        return new BotBehaviour(rate, BotVarianceConstant.INSTANCE, weightsBySegment);
    }
}
