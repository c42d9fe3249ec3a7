/*
 * Tests the stock actor's order book by sending it orders, cancel requests, cancel-all requests
 * and broadcast requests through a venue test harness. It then checks the exact sequence of
 * replies: acknowledgements, order book updates, trades, rejections and sequence errors. One
 * listener receives both the messages the harness delivers and the stock broadcast topic, and
 * appends them all to one list, so each test asserts on fixed positions in a single interleaved
 * sequence. awaitMessages blocks until enough messages have arrived. Other tests cover a
 * full-depth broadcast variant, migration of the actor with its book, and Java serialization of a
 * trade's time.
 */
package net.teldefen.monterey;

import com.google.common.base.Predicate;
import com.google.common.base.Suppliers;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.actor.MessageContext;
import monterey.actor.MessageListener;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.test.TestUtils;
import monterey.venue.testharness.VenueTestHarness;

import net.teldefen.data.OrderStatus;
import net.teldefen.data.OrderType;
import net.teldefen.data.RequestSequenceException;
import net.teldefen.data.SequenceNumber;
import net.teldefen.data.action.BroadcastRequest;
import net.teldefen.data.action.CancelAllOrders;
import net.teldefen.data.action.Order;
import net.teldefen.data.response.CounterParty;
import net.teldefen.data.response.OrderBookUpdate;
import net.teldefen.data.response.OrderUpdate;
import net.teldefen.data.response.Trade;

import org.apache.commons.lang3.SerializationUtils;
import org.testng.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class StockActorTest {
    private static final Logger LOG = new LoggerFactory().getLogger(StockActorTest.class);

    private static final long TIMEOUT = 5000;
    
    private VenueTestHarness harness;
    private List<Object> allTestMessages;
    
    @BeforeMethod
    public void setupHarness() {
        harness = VenueTestHarness.Factory.newInstance("activemq");
        
        // A CopyOnWriteArrayList lets the listener append on messaging threads while the test
        // thread iterates and indexes it; a new list per test starts every count at zero.
        allTestMessages = new CopyOnWriteArrayList<>();
        MessageListener listener = new MessageListener() {
            @Override
            public void onMessage(Object payload, MessageContext messageContext) {
                allTestMessages.add(payload);
            }};
        // The same listener is registered for direct replies and for the broadcast topic, so order
        // updates and book updates share one arrival-ordered list, and the indexes used in the
        // tests depend on this.
        harness.addMessageListener(listener);
        harness.subscribe("net.teldefen.monterey.stockactor.broadcast", listener);
    }
    
    @AfterMethod(alwaysRun = true)
    public void tearDownHarness() {
        harness.shutdown();
    }

    @Test
    public void testBroadcastRequest() {
        ActorRef stockHandler = harness.newActor(new ActorSpec(StockActor.class.getName(), "StockHandler"));
        harness.sendTo(stockHandler, new BroadcastRequest());
        // Suppliers.ofInstance hands back the same live list on every poll, so the predicate sees
        // messages as they arrive; an empty book answers a broadcast request with exactly one
        // update of size 0.
        TestUtils.assertEventually(Suppliers.ofInstance(allTestMessages), new Predicate<List<Object>>() {
            @Override
            public boolean apply(List<Object> messages) {
                return (messages.size() == 1 && ((OrderBookUpdate)messages.get(0)).getSize() == 0);
            }}, TIMEOUT);
    }

    @Test
    public void testValidOrder() throws Exception {
        ActorRef stockHandler = harness.newActor(new ActorSpec(StockActor.class.getName(), "TestStock"));
        final Order order = new Order("bob", "jim", stockHandler, OrderType.BUY, 43.20d, 100);
        harness.sendTo(stockHandler, order);
        TestUtils.assertEventually(Suppliers.ofInstance(allTestMessages), new Predicate<List<Object>>() {
            @Override
            public boolean apply(List<Object> messages) {
                // A valid order yields two messages: an ACK OrderUpdate carrying the same order at
                // index 0, then a book update with one entry at index 1.
                if (messages.size() != 2) {
                    return false;
                }
                OrderUpdate orderUpdate = (OrderUpdate) allTestMessages.get(0);
                if (!orderUpdate.getReason().equals("ACK") || !orderUpdate.getOrder().equals(order)) {
                    return false;
                }
                OrderBookUpdate orderBookUpdate = (OrderBookUpdate) allTestMessages.get(1);
                if (orderBookUpdate.getSize() != 1) {
                    return false;
                }
                return true;
            }}, TIMEOUT);
    }
    
    @Test
    public void testAcknowledgesTraceOrder() {
        ActorRef stockHandler = harness.newActor(new ActorSpec(StockActor.class.getName(), "TestStock"));
        harness.sendTo(stockHandler, new Order.Trace("bob", "order1", stockHandler, OrderType.BUY, 43.20d, 100));
        // Order.Trace is expected to be acknowledged like a plain order, so the first of the two
        // awaited messages is an ACK.
        OrderUpdate ack = (OrderUpdate) awaitMessages(2).get(0);
        Assert.assertEquals(ack.getReason(), "ACK");
    }

    @Test
    public void testTradeKeepsItsTimeWhenSerialized() {
        Trade trade = new Trade(new Order("bob", "order1", new ActorRef("TestStock"), OrderType.BUY, 43.20d, 100), new CounterParty("jim", "order2"));
        trade.setTime(new Date(0));
        // SerializationUtils.roundtrip serializes and then deserializes the trade, so this checks
        // that the time set to epoch 0 survives Java serialization.
        Assert.assertEquals(SerializationUtils.roundtrip(trade).getTime(), new Date(0));
    }

    @Test
    public void testValidMatching() throws Exception {
        ActorRef stockHandler = harness.newActor(new ActorSpec(StockActor.class.getName(), "TestStock"));
        final Order orderBob = new Order("bob", "order1", stockHandler, OrderType.BUY, 43.20d, 100);
        harness.sendTo(stockHandler, orderBob);
        final Order orderJim = new Order("jim", "order2", stockHandler, OrderType.SELL, 43.20d, 100);
        harness.sendTo(stockHandler, orderJim);
        TestUtils.assertEventually(Suppliers.ofInstance(allTestMessages), new Predicate<List<Object>>() {
            @Override
            public boolean apply(List<Object> messages) {
                // A crossing BUY and SELL of 100 at 43.20 produce six messages: ACK for bob, book
                // of size 1, ACK for jim, one trade per side, and a final book of size 0.
                if (messages.size() != 6) {
                    return false;
                }

                OrderUpdate orderUpdateBob = (OrderUpdate) allTestMessages.get(0);
                if (!orderUpdateBob.getReason().equals("ACK") || !orderUpdateBob.getOrder().equals(orderBob)) {
                    return false;
                }
                OrderBookUpdate orderBookUpdateBob = (OrderBookUpdate) allTestMessages.get(1);
                if (orderBookUpdateBob.getSize() != 1) {
                    return false;
                }
                
                OrderUpdate orderUpdateJim = (OrderUpdate) allTestMessages.get(2);
                if (!orderUpdateJim.getReason().equals("ACK") || !orderUpdateJim.getOrder().equals(orderJim)) {
                    return false;
                }
                // The two trades may arrive in either order, so the one whose trader is bob is
                // found first and the other is taken as jim's.
                boolean bobFirst = ((Trade)allTestMessages.get(3)).getTrader().equals(orderBob.getTrader());
                Trade bobTrade = (Trade) allTestMessages.get(bobFirst ? 3 : 4);
                Trade jimTrade = (Trade) allTestMessages.get(bobFirst ? 4 : 3);
                // Each side's trade must name the opposite order's trader and reference as its
                // counterparty.
                if (!bobTrade.getCounterparty().getReference().equals(orderJim.getReference()) || !bobTrade.getCounterparty().getTrader().equals(orderJim.getTrader())) {
                    return false;
                }
                if (!jimTrade.getCounterparty().getReference().equals(orderBob.getReference()) || !jimTrade.getCounterparty().getTrader().equals(orderBob.getTrader())) {
                    return false;
                }
                
                OrderBookUpdate orderBookUpdateJim = (OrderBookUpdate) allTestMessages.get(5);
                if (orderBookUpdateJim.getSize() != 0) {
                    return false;
                }
                
                return true;
            }}, TIMEOUT);
    }

    @Test
    public void testRejectsInvertedMarket() {
        // With a SELL resting at 43.20, a BUY at 43.30 is expected to be rejected as an inverted
        // market instead of trading; the rejection is the third message, after the sell's ACK and
        // book update.
        ActorRef stockHandler = harness.newActor(new ActorSpec(StockActor.class.getName(), "TestStock"));
        harness.sendTo(stockHandler, new Order("jim", "order1", stockHandler, OrderType.SELL, 43.20d, 100));
        harness.sendTo(stockHandler, new Order("bob", "order2", stockHandler, OrderType.BUY, 43.30d, 100));
        OrderUpdate rejected = (OrderUpdate) awaitMessages(3).get(2);
        Assert.assertEquals(rejected.getStatus(), OrderStatus.Rejected);
        Assert.assertEquals(rejected.getReason(), "Inverted Market");
    }

    @Test
    public void testCancelsRestingOrderAndRejectsCancelOfUnknownOrder() {
        ActorRef stockHandler = harness.newActor(new ActorSpec(StockActor.class.getName(), "TestStock"));
        Order order = new Order("bob", "order1", stockHandler, OrderType.BUY, 43.20d, 100);
        harness.sendTo(stockHandler, order);
        // Setting CancelPending and wrapping the order in an OrderUpdate forms the cancel request;
        // it is sent twice so the second finds nothing to cancel.
        order.setStatus(OrderStatus.CancelPending);
        harness.sendTo(stockHandler, new OrderUpdate(order, null));
        harness.sendTo(stockHandler, new OrderUpdate(order, null));
        // The expected replies are: ACK and book at 0 and 1, Cancelled at 2, empty book at 3, and
        // CancelRejected at 4 for the repeated cancel.
        List<Object> messages = awaitMessages(5);
        Assert.assertEquals(((OrderUpdate) messages.get(2)).getStatus(), OrderStatus.Cancelled);
        Assert.assertEquals(((OrderBookUpdate) messages.get(3)).getSize(), 0);
        Assert.assertEquals(((OrderUpdate) messages.get(4)).getStatus(), OrderStatus.CancelRejected);
    }

    @Test
    public void testCancelAllOrdersOfOneTrader() {
        ActorRef stockHandler = harness.newActor(new ActorSpec(StockActor.class.getName(), "TestStock"));
        harness.sendTo(stockHandler, new Order("bob", "order1", stockHandler, OrderType.BUY, 43.20d, 100));
        harness.sendTo(stockHandler, new Order("bob", "order2", stockHandler, OrderType.SELL, 43.50d, 100));
        harness.sendTo(stockHandler, new Order("jim", "order3", stockHandler, OrderType.BUY, 43.10d, 100));
        // Cancel-all for bob should leave only jim's BUY at 43.10, so the last of nine messages is
        // a book with one entry topped by 43.10.
        harness.sendTo(stockHandler, new CancelAllOrders("bob", stockHandler));
        List<Object> messages = awaitMessages(9);
        // Bob's two orders are reported as Expired, not Cancelled, followed by an echo of the
        // CancelAllOrders request itself.
        Assert.assertEquals(((OrderUpdate) messages.get(5)).getStatus(), OrderStatus.Expired);
        Assert.assertEquals(((OrderUpdate) messages.get(6)).getStatus(), OrderStatus.Expired);
        Assert.assertEquals(((CancelAllOrders) messages.get(7)).getTrader(), "bob");
        OrderBookUpdate book = (OrderBookUpdate) messages.get(8);
        Assert.assertEquals(book.getSize(), 1);
        Assert.assertEquals(book.getTopOfBook(OrderType.BUY).getPrice(), 43.10d);
    }

    @Test
    public void testPartialFillLeavesRestAtTopOfBook() {
        ActorRef stockHandler = harness.newActor(new ActorSpec(StockActor.class.getName(), "TestStock"));
        harness.sendTo(stockHandler, new Order("bob", "order1", stockHandler, OrderType.BUY, 43.20d, 100));
        // A SELL of 40 against a BUY of 100 at the same price trades 40, leaving 100 - 40 = 60 at
        // the top of the buy side and nothing on the sell side.
        harness.sendTo(stockHandler, new Order("jim", "order2", stockHandler, OrderType.SELL, 43.20d, 40));
        List<Object> messages = awaitMessages(6);
        Assert.assertEquals(((Trade) messages.get(3)).getSize(), 40);
        OrderBookUpdate book = (OrderBookUpdate) messages.get(5);
        Assert.assertEquals(book.getTopOfBook(OrderType.BUY).getVolume(), 60);
        Assert.assertNull(book.getTopOfBook(OrderType.SELL));
    }

    @Test
    public void testRejectsOrderOutOfSequence() {
        ActorRef stockHandler = harness.newActor(new ActorSpec(StockActor.class.getName(), "TestStock"));
        Order first = new Order("bob", "order1", stockHandler, OrderType.BUY, 43.20d, 100);
        // The first request carries sequence 1, and the next two jump to 3, skipping 2.
        first.setSequenceNumber(new SequenceNumber(1));
        harness.sendTo(stockHandler, first);
        Order skipping = new Order("bob", "order2", stockHandler, OrderType.BUY, 43.10d, 100);
        skipping.setSequenceNumber(new SequenceNumber(3));
        harness.sendTo(stockHandler, skipping);
        CancelAllOrders skippingCancel = new CancelAllOrders("bob", stockHandler);
        skippingCancel.setSequenceNumber(new SequenceNumber(3));
        harness.sendTo(stockHandler, skippingCancel);
        // The skipping order is rejected at index 2 with a RequestSequenceException for bob at 3;
        // the out-of-sequence cancel-all only appears as itself at 4 and must not expire bob's
        // resting order.
        List<Object> messages = awaitMessages(5);
        Assert.assertEquals(((OrderUpdate) messages.get(2)).getStatus(), OrderStatus.Rejected);
        Assert.assertEquals(((RequestSequenceException) messages.get(3)).getUser(), "bob");
        Assert.assertTrue(messages.get(4) instanceof CancelAllOrders, "out of sequence cancel all not ignored: " + messages);
    }

    @Test
    public void testFullBroadcastSendsWholeDepth() {
        ActorRef topOnly = harness.newActor(new ActorSpec(StockActor.class.getName(), "TopOnly"));
        ActorRef full = harness.newActor(new ActorSpec(StockActorFullBroadcast.class.getName(), "Full"));
        // Each stock gets four BUYs priced 43.00, 44.00, 45.00 and 46.00; two replies per order
        // across two stocks make the 16 awaited messages.
        for (int i = 0; i < 4; i++) {
            harness.sendTo(topOnly, new Order("bob", "top" + i, topOnly, OrderType.BUY, 43.00d + i, 100));
            harness.sendTo(full, new Order("bob", "full" + i, full, OrderType.BUY, 43.00d + i, 100));
        }
        Map<ActorRef, Integer> depths = new HashMap<>();
        // Later updates overwrite earlier ones, so each stock ends with the size of its last book
        // update: 1 for the top-only actor and 4 for the full-depth one.
        for (Object message : awaitMessages(16)) {
            if (message instanceof OrderBookUpdate) {
                depths.put(((OrderBookUpdate) message).getStock(), ((OrderBookUpdate) message).getSize());
            }
        }
        Assert.assertEquals(depths.get(topOnly).intValue(), 1);
        Assert.assertEquals(depths.get(full).intValue(), 4);
    }

    @Test
    public void testKeepsBookAcrossMigration() {
        ActorRef stockHandler = harness.newActor(new ActorSpec(StockActor.class.getName(), "TestStock"));
        harness.sendTo(stockHandler, new Order("bob", "order1", stockHandler, OrderType.BUY, 43.20d, 100));
        // Waiting for the ACK and book update ensures bob's order is resting before the actor
        // moves.
        awaitMessages(2);
        harness.migrate(stockHandler);
        harness.sendTo(stockHandler, new Order("jim", "order2", stockHandler, OrderType.SELL, 43.20d, 100));
        List<Object> messages = awaitMessages(6);
        // Trades at indexes 3 and 4 show that the book kept bob's order through the migration.
        Assert.assertTrue(messages.get(3) instanceof Trade && messages.get(4) instanceof Trade, messages.toString());
    }

    /**
     * Waits until at least count messages have arrived; >= tolerates extra messages, and the
     * returned list is live, so later arrivals can still be appended after it returns.
     */
    private List<Object> awaitMessages(final int count) {
        TestUtils.assertEventually(Suppliers.ofInstance(allTestMessages), new Predicate<List<Object>>() {
            @Override
            public boolean apply(List<Object> messages) {
                return messages.size() >= count;
            }}, TIMEOUT);
        return allTestMessages;
    }
}
