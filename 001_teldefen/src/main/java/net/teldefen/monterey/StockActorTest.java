package net.teldefen.monterey;

import com.google.common.base.Predicate;
import com.google.common.base.Suppliers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.actor.MessageContext;
import monterey.actor.MessageListener;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.test.TestUtils;
import monterey.venue.testharness.VenueTestHarness;

import net.teldefen.data.OrderType;
import net.teldefen.data.action.BroadcastRequest;
import net.teldefen.data.action.Order;
import net.teldefen.data.response.OrderBookUpdate;
import net.teldefen.data.response.OrderUpdate;
import net.teldefen.data.response.Trade;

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
        
        allTestMessages = new CopyOnWriteArrayList<>();
        MessageListener listener = new MessageListener() {
            @Override
            public void onMessage(Object payload, MessageContext messageContext) {
                allTestMessages.add(payload);
            }};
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
    public void testValidMatching() throws Exception {
        ActorRef stockHandler = harness.newActor(new ActorSpec(StockActor.class.getName(), "TestStock"));
        final Order orderBob = new Order("bob", "order1", stockHandler, OrderType.BUY, 43.20d, 100);
        harness.sendTo(stockHandler, orderBob);
        final Order orderJim = new Order("jim", "order2", stockHandler, OrderType.SELL, 43.20d, 100);
        harness.sendTo(stockHandler, orderJim);
        TestUtils.assertEventually(Suppliers.ofInstance(allTestMessages), new Predicate<List<Object>>() {
            @Override
            public boolean apply(List<Object> messages) {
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
                boolean bobFirst = ((Trade)allTestMessages.get(3)).getTrader().equals(orderBob.getTrader());
                Trade bobTrade = (Trade) allTestMessages.get(bobFirst ? 3 : 4);
                Trade jimTrade = (Trade) allTestMessages.get(bobFirst ? 4 : 3);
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
    
}
