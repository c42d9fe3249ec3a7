/*
 * Tests that a portfolio aggregator actor turns activity on stock actors into a map of portfolio
 * entries keyed by stock id and publishes that map on a broadcast topic. Each test runs in a fresh
 * venue test harness, starts the aggregator and one or more stock actors, sends orders to the
 * stocks and then polls, within TIMEOUT, until the latest published map meets its expectations. A
 * topic listener writes each map it receives into an AtomicReference, which the polling assertions
 * read from the test thread.
 */
package net.teldefen.monterey;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.actor.MessageContext;
import monterey.actor.MessageListener;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.test.TestUtils;
import monterey.venue.testharness.VenueTestHarness;

import net.teldefen.data.OrderType;
import net.teldefen.data.PortfolioEntry;
import net.teldefen.data.action.Order;

import org.testng.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class PortfolioAggregatorActorTest {
    private static final Logger LOG = new LoggerFactory().getLogger(PortfolioAggregatorActorTest.class);
    
    private static final long TIMEOUT = 5000;
    private VenueTestHarness harness;
    
    /**
     * Written by the harness-wide listener registered in setupHarness, so it is volatile for reads
     * from the test thread; privateMessages keeps every such payload in arrival order and is
     * cleared after each test.
     */
    private volatile Object latestPrivateMessage;
    private final List<Object> privateMessages = new CopyOnWriteArrayList<Object>();
    
    @BeforeMethod
    public void setupHarness() {
        // A new harness per test keeps actors, subscriptions and messages from leaking between
        // tests.
        harness = VenueTestHarness.Factory.newInstance("activemq");
        harness.addMessageListener(new MessageListener() {
            @Override
            public void onMessage(Object payload, MessageContext messageContext) {
                privateMessages.add(payload);
                latestPrivateMessage = payload;
            }});
    }
    
    /**
     * alwaysRun makes TestNG call this even after a failed test, so each harness is shut down.
     */
    @AfterMethod(alwaysRun = true)
    public void tearDownHarness() {
        harness.shutdown();
        privateMessages.clear();
    }

    @Test
    public void testPublishesPortfolio() throws Exception {
        final AtomicReference<Object> latestPublishedMessage = new AtomicReference<>();
        // Subscribing before the actors are created means that a broadcast sent as soon as they
        // start is still caught.
        harness.subscribe("net.teldefen.monterey.portfolio-aggregator.broadcast", new MessageListener() {
            @Override
            public void onMessage(Object payload, MessageContext messageContext) {
                latestPublishedMessage.set(payload);
            }});

        harness.newActor(new ActorSpec(PortfolioAggregatorActor.class.getName(), "PortfolioAggregator"));
        final ActorRef stockHandlerRef = harness.newActor(new ActorSpec(StockActor.class.getName(), "MyStock"));
        
        // fire an order onto the stock
        harness.sendTo(stockHandlerRef, new Order("bob", "1", stockHandlerRef, OrderType.BUY, 43.20d, 100));
        
        // Used to re-run the callable until its assertions pass or TIMEOUT (5000 ms) runs out,
        // because broadcasts arrive asynchronously.
        TestUtils.assertSucceedsEventually(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                Assert.assertNotNull(latestPublishedMessage.get());
                Map<?, ?> portfolio = (Map<?, ?>) latestPublishedMessage.get();
                // The map is keyed by the stock's actor id; the next test looks up the same entry
                // by the literal "MyStock", the name given in its ActorSpec.
                PortfolioEntry entry = (PortfolioEntry) portfolio.get(stockHandlerRef.getId());
                Assert.assertEquals(portfolio.keySet(), ImmutableSet.of(stockHandlerRef.getId()));
                // A single resting BUY at 43.20 has nothing to match, so the entry shows it as the
                // bid; the delta 1e-7 absorbs floating-point error.
                Assert.assertEquals(entry.bidPrice, 43.20d, 0.0000001);
                return null;
            }}, TIMEOUT);
    }

    @Test
    public void testPortfolioRulesAfterTradesAtTwoPrices() throws Exception {
        // Two matched pairs trade 100 at 43.20 and then 50 at 43.10, so the expected entry has
        // volume 100 + 50 = 150, last price 43.10, low 43.10, high 43.20, and trend -1 because the
        // later trade was cheaper.
        final AtomicReference<Map<?, ?>> latestPortfolio = subscribeToPortfolio();
        harness.newActor(new ActorSpec(PortfolioAggregatorActor.class.getName(), "PortfolioAggregator"));
        final ActorRef stock = harness.newActor(new ActorSpec(StockActor.class.getName(), "MyStock"));

        harness.sendTo(stock, new Order("bob", "1", stock, OrderType.BUY, 43.20d, 100));
        harness.sendTo(stock, new Order("jim", "2", stock, OrderType.SELL, 43.20d, 100));
        harness.sendTo(stock, new Order("bob", "3", stock, OrderType.BUY, 43.10d, 50));
        harness.sendTo(stock, new Order("jim", "4", stock, OrderType.SELL, 43.10d, 50));

        TestUtils.assertSucceedsEventually(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                PortfolioEntry entry = (PortfolioEntry) latestPortfolio.get().get("MyStock");
                Assert.assertEquals(entry.volume, 150);
                Assert.assertEquals(entry.lastTradePrice, 43.10d, 0.0000001);
                Assert.assertEquals(entry.low, 43.10d, 0.0000001);
                Assert.assertEquals(entry.high, 43.20d, 0.0000001);
                Assert.assertEquals(entry.trend, -1);
                return null;
            }}, TIMEOUT);
    }

    /**
     * The aggregator must still report "First" after it is migrated, which shows that its
     * portfolio state travels with the actor rather than being rebuilt from the later trade on
     * "Second".
     */
    @Test
    public void testKeepsPortfolioAcrossMigration() throws Exception {
        final AtomicReference<Map<?, ?>> latestPortfolio = subscribeToPortfolio();
        ActorRef aggregator = harness.newActor(new ActorSpec(PortfolioAggregatorActor.class.getName(), "PortfolioAggregator"));
        final ActorRef first = harness.newActor(new ActorSpec(StockActor.class.getName(), "First"));
        final ActorRef second = harness.newActor(new ActorSpec(StockActor.class.getName(), "Second"));

        harness.sendTo(first, new Order("bob", "1", first, OrderType.BUY, 43.20d, 100));
        TestUtils.assertSucceedsEventually(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                Assert.assertEquals(latestPortfolio.get().keySet(), ImmutableSet.of("First"));
                return null;
            }}, TIMEOUT);
        // Migrating only after "First" is seen ensures that the entry existed before the move.
        harness.migrate(aggregator);
        harness.sendTo(second, new Order("bob", "2", second, OrderType.BUY, 43.20d, 100));
        TestUtils.assertSucceedsEventually(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                Assert.assertEquals(latestPortfolio.get().keySet(), ImmutableSet.of("First", "Second"));
                return null;
            }}, TIMEOUT);
    }

    private AtomicReference<Map<?, ?>> subscribeToPortfolio() {
        // Starting from an empty map, not null, lets the assertions call keySet() before any
        // broadcast has arrived.
        final AtomicReference<Map<?, ?>> latestPortfolio = new AtomicReference<Map<?, ?>>(ImmutableMap.of());
        harness.subscribe(PortfolioAggregatorActor.BROADCAST_TOPIC, new MessageListener() {
            @Override
            public void onMessage(Object payload, MessageContext messageContext) {
                latestPortfolio.set((Map<?, ?>) payload);
            }});
        return latestPortfolio;
    }
}
