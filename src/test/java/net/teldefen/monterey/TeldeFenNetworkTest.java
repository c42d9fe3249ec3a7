/*
 * End-to-end tests over an in-process network. Each test gets a fresh IBM segment and one gateway
 * with users bob and jim, and the network is torn down even when a test fails. Tests drive orders
 * through the users' sessions, then poll blotter statuses, book contents or published properties
 * until they match or the timeout passes. Orders are sent asynchronously, so each check polls
 * rather than reading the state once.
 */
package net.teldefen.monterey;

import com.cloudsoftcorp.monterey.control.workrate.api.WorkrateItem;
import com.cloudsoftcorp.monterey.network.bot.BotBehaviour;
import com.cloudsoftcorp.monterey.network.bot.BotVariance;
import com.cloudsoftcorp.monterey.network.local.LocalNetwork;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Callable;

import monterey.actor.ActorRef;
import monterey.test.TestUtils;

import net.teldefen.data.OrderStatus;
import net.teldefen.data.OrderType;
import net.teldefen.data.response.OrderBookUpdate;
import net.teldefen.users.TradeBlotter;
import net.teldefen.users.UserSession;
import net.teldefen.users.bot.TeldeFenBot;
import net.teldefen.users.bot.TeldeFenBotBehaviour;
import net.teldefen.users.bot.TeldeFenBotParametersPerStock;

import org.testng.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class TeldeFenNetworkTest {
    /**
     * The limit passed to every polling assertion.
     */
    private static final long TIMEOUT = 5000;
    private static final ActorRef IBM = new ActorRef("IBM");

    private LocalNetwork network;
    private TeldeFenGateway gateway;
    private UserSession bob;
    private UserSession jim;

    @BeforeMethod
    public void setupNetwork() {
        network = new LocalNetwork();
        network.addSegment(IBM.getId(), new StockHandlerSegmentService.Factory());
        gateway = (TeldeFenGateway) network.addGateway(new TeldeFenGateway.Factory());
        bob = new UserSession("bob", gateway);
        jim = new UserSession("jim", gateway);
        // Registering ties each user name to its session object in the gateway.
        gateway.registerUser("bob", bob);
        gateway.registerUser("jim", jim);
    }

    @AfterMethod(alwaysRun = true)
    public void tearDownNetwork() {
        network.shutdown();
    }

    @Test
    public void testUsersTradeThroughGateway() throws Exception {
        bob.placeNewOrder(IBM, "order1", OrderType.BUY, 43.20d, 100);
        jim.placeNewOrder(IBM, "order2", OrderType.SELL, 43.20d, 100);
        // Equal price and volume on opposite sides should match completely, leaving both orders
        // filled.
        awaitStatus(bob, "order1", OrderStatus.Filled);
        awaitStatus(jim, "order2", OrderStatus.Filled);
        OrderBookUpdate book = gateway.getOrderBooks().get(0);
        Assert.assertEquals(book.getStock(), IBM);
        Assert.assertEquals(book.getTotalVolumeTraded(), 100);
        // Size 0 shows that the match used up both orders, and 100 shows the volume is counted
        // once rather than once per side.
        Assert.assertEquals(book.getSize(), 0);
    }

    @Test
    public void testUserRegisteringDuringBroadcastWaitsForIt() throws Exception {
        // Created but not started; amy's callback starts it while the gateway is handing out a
        // book update.
        final Thread registration = new Thread(() -> gateway.registerUser("ann", new UserSession("ann", gateway)));
        gateway.registerUser("amy", new UserSession("amy", gateway) {
            @Override
            public void onOrderBookUpdate(OrderBookUpdate o) {
                // This runs inside the gateway's delivery of a book update. ann's registration is
                // started here and joined for at most 200 ms, so the delivery is held up while
                // that registration may be blocked.
                registration.start();
                try {
                    registration.join(200);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }});
        UserSession ben = new UserSession("ben", gateway);
        gateway.registerUser("ben", ben);
        bob.placeNewOrder(IBM, "order1", OrderType.BUY, 43.20d, 100);
        // ben receiving the book shows that delivery went on after amy's callback returned.
        TestUtils.assertSucceedsEventually(() -> Assert.assertNotNull(ben.getOrderBook(IBM)), TIMEOUT);
        // An unbounded join: ann's registration must finish once delivery is over, and then she
        // must be in the registry.
        registration.join();
        Assert.assertTrue(gateway.getRegisteredUsers().containsKey("ann"));
    }

    @Test
    public void testWebPageListsBooksUntilShutdown() throws Exception {
        bob.placeNewOrder(IBM, "order1", OrderType.BUY, 43.20d, 100);
        awaitStatus(bob, "order1", OrderStatus.Accepted);
        // The gateway publishes its web page address as a metric property.
        final String url = gateway.getContext().getMetricSupport().getProperty(TeldeFenGateway.LPP_URL_PROPERTY);
        TestUtils.assertSucceedsEventually(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                String page = fetch(url);
                // The row is the stock, then the bid price and bid volume of bob's resting buy,
                // with 43.20 rendered as 43.2.
                Assert.assertTrue(page.contains("<td>IBM</td><td>43.2</td><td>100</td>"), page);
                return null;
            }}, TIMEOUT);

        network.shutdown();
        // Shutdown must both clear the published address and close the server, so fetching the old
        // URL fails.
        Assert.assertNull(gateway.getContext().getMetricSupport().getProperty(TeldeFenGateway.LPP_URL_PROPERTY));
        Assert.assertThrows(IOException.class, () -> fetch(url));
    }

    @Test
    public void testFullBroadcastSendsWholeDepth() throws Exception {
        final ActorRef full = new ActorRef("FULL");
        // A second segment whose factory broadcasts every price level, next to IBM, whose
        // broadcasts hold only the top.
        network.addSegment(full.getId(), new StockHandlerFullBroadcast.Factory());
        for (int i = 0; i < 3; i++) {
            // Three buys at 43, 44 and 45 on each stock; none of them cross, so all of them rest.
            bob.placeNewOrder(IBM, "top" + i, OrderType.BUY, 43.00d + i, 100);
            bob.placeNewOrder(full, "full" + i, OrderType.BUY, 43.00d + i, 100);
        }
        // awaitStatus looks only at IBM blotters, so this waits for the last IBM order, and the
        // FULL book is then polled.
        awaitStatus(bob, "top2", OrderStatus.Accepted);
        TestUtils.assertSucceedsEventually(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                Assert.assertEquals(bob.getOrderBook(full).getSize(), 3);
                // IBM's broadcast book holds only its best level, so its size is 1 even though
                // three orders rest.
                Assert.assertEquals(bob.getOrderBook(IBM).getSize(), 1);
                return null;
            }}, TIMEOUT);
    }

    @Test
    public void testBackupTakesOverAfterFailover() throws Exception {
        bob.placeNewOrder(IBM, "order1", OrderType.BUY, 43.20d, 100);
        awaitStatus(bob, "order1", OrderStatus.Accepted);
        // The backup is fed every request, so order1 survives the switch and jim's sell can still
        // fill it.
        network.failover(IBM.getId());
        jim.placeNewOrder(IBM, "order2", OrderType.SELL, 43.20d, 100);
        awaitStatus(bob, "order1", OrderStatus.Filled);
        awaitStatus(jim, "order2", OrderStatus.Filled);
    }

    @Test
    public void testWorkrateItemReportsDepth() throws Exception {
        bob.placeNewOrder(IBM, "order1", OrderType.BUY, 43.20d, 100);
        bob.placeNewOrder(IBM, "order2", OrderType.BUY, 43.10d, 50);
        bob.placeNewOrder(IBM, "order3", OrderType.SELL, 43.50d, 30);
        awaitStatus(bob, "order3", OrderStatus.Accepted);
        // The single segment yields the only workrate item.
        EzbStockWorkrateItem item = (EzbStockWorkrateItem) network.getWorkrateItems().get(0);
        Assert.assertEquals(item.getName(), EzbStockWorkrateItem.NAME_PREFIX + ".IBM");
        // Depth is the summed volume on each side: 100 + 50 = 150 for the buys and 30 for the one
        // sell.
        Assert.assertEquals(item.getDepthOfBuyBook(), 150);
        Assert.assertEquals(item.getDepthOfSellBook(), 30);
    }

    @Test
    public void testBotTradesOnBehaviourAndStopsAtShutdown() throws Exception {
        TeldeFenGatewayForBots botGateway = (TeldeFenGatewayForBots) network.addGateway(new TeldeFenGatewayForBots.Factory());
        final TeldeFenBot bot = botGateway.bots.values().iterator().next();
        TeldeFenBotBehaviour behaviour = new TeldeFenBotBehaviour(200, new BotVariance());
        // The only segment, IBM, has weight 1.0, so every order the bot places goes to IBM.
        behaviour.getSegmentBehaviours().put(IBM.getId(), new BotBehaviour.BotSegmentBehaviour<TeldeFenBotParametersPerStock>(IBM.getId(), 1.0));
        network.sendManagementMessage(behaviour);

        TestUtils.assertSucceedsEventually(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Passes once any of the bot's blotters shows a fill.
                boolean filled = false;
                for (Map<String, TradeBlotter> blotters : bot.getUserSession().getTradeBlotters()) {
                    for (TradeBlotter blotter : blotters.values()) {
                        filled |= blotter.getStatus().isFilled();
                    }
                }
                Assert.assertTrue(filled);
                return null;
            }}, TIMEOUT);

        network.shutdown();
        // The sent count is sampled, then must be unchanged 100 ms later, which shows the bot
        // stopped sending at shutdown.
        int sent = bot.getNumSentSinceLastUpdateMessage();
        Thread.sleep(100);
        Assert.assertEquals(bot.getNumSentSinceLastUpdateMessage(), sent);
    }

    private static void awaitStatus(final UserSession session, final String orderRef, final OrderStatus status) {
        TestUtils.assertSucceedsEventually(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Only IBM blotters are searched, whichever session is passed.
                Assert.assertEquals(session.getTradeBlotterForStock(IBM, false).get(orderRef).getStatus(), status);
                return null;
            }}, TIMEOUT);
    }

    private static String fetch(String url) throws IOException {
        // URL.openStream throws an IOException when nothing is listening, which the web page test
        // relies on after shutdown.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
