/*
 * The actor runs in a fixed order. init builds a session named after the actor's id, and start
 * subscribes to stock broadcasts and reads the first behaviour from config. After that, onMessage
 * routes each reply or broadcast into the session, or swaps in a new behaviour. One daemon timer
 * thread calls placeOrder at the behaviour's rate, and terminate shuts that thread down.
 * onMessage, setBehaviour, placeOrder and getTradeCount all lock the actor, so a timer tick and a
 * delivered message never act on the session at the same time.
 */
package net.teldefen.users.bot;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import monterey.actor.Actor;
import monterey.actor.ActorContext;
import monterey.actor.ActorRef;
import monterey.actor.MessageContext;
import monterey.actor.annotation.PostStart;
import monterey.actor.trait.Terminable;
import monterey.bot.BotBehaviour;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;

import net.teldefen.data.OrderBookEntry;
import net.teldefen.data.OrderType;
import net.teldefen.data.RequestSequenceException;
import net.teldefen.data.action.CancelAllOrders;
import net.teldefen.data.action.Order;
import net.teldefen.data.response.OrderBookUpdate;
import net.teldefen.data.response.OrderUpdate;
import net.teldefen.data.response.Trade;
import net.teldefen.monterey.StockActor;
import net.teldefen.users.OrderProcessingException;
import net.teldefen.users.TeldeFenGateway;
import net.teldefen.users.UserSession;

/**
 * A trading bot on a venue. At the rate of its {@link BotBehaviour} it places one order in a stock
 * chosen by weight: at the other side's best price (so that bots trade), else near its own side of
 * the book, or at a starting price. It is its own gateway: requests go to the stock's actor, and
 * what comes back is handed to its {@link UserSession}.
 */
public class TeldeFenBotActor implements Actor, Terminable, TeldeFenGateway {
    private static final Logger LOG = new LoggerFactory().getLogger(TeldeFenBotActor.class);

    /**
     * The chance that an order crosses at the other side's best price, when that side has an
     * order.
     */
    private static final double TRADE_CHANCE = 0.3;
    /**
     * This is the largest relative step away from the bot's own top of book. The step is drawn in
     * [0, 0.01), so a top bid of 100 gives a buy above 99 and up to 100, and a top offer of 100
     * gives a sell from 100 to below 101.
     */
    private static final double VOLATILITY = 0.01;
    /**
     * Used when the bot does not cross and its own side is empty, including before any book for
     * the stock has arrived.
     */
    private static final double STARTING_PRICE = 100;
    /**
     * Volumes are this times 1 to 10, so each order is for 10 to 100.
     */
    private static final long STEP_VOLUME = 10;

    private final Random random = new Random();
    /**
     * A daemon thread does not by itself keep the JVM alive, and a single thread runs one tick at
     * a time.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "bot-timer");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * The current periodic task. It is replaced on every behaviour change and stays null until a
     * positive rate is set.
     */
    private ScheduledFuture<?> trading;
    private ActorContext context;
    private UserSession session;
    private BotBehaviour behaviour;
    /**
     * Makes each order reference unique within this bot. The reference is the user id, a dash,
     * then 1, 2, 3 and so on, because the counter is incremented before use.
     */
    private long orderCount = 0;
    /**
     * Read by getTradeCount under the same lock that onMessage updates it under.
     */
    private int tradeCount = 0;

    @Override
    public void init(ActorContext context) {
        this.context = context;
        // The session uses this actor as its gateway, so the session's requests come back into
        // placeNewOrder, updateOrder and cancelAllOrders below.
        this.session = new UserSession(context.getSelf().getId(), this);
    }

    @PostStart
    public void start() {
        // Book broadcasts then arrive through onMessage and fill the session's books, which
        // placeOrder prices against.
        context.subscribe(StockActor.BROADCAST_TOPIC);
        // A null entry makes setBehaviour throw when it reads the rate.
        setBehaviour((BotBehaviour) context.getConfig().get("botBehaviour"));
    }

    @Override
    public synchronized void onMessage(Object data, MessageContext messageContext) {
        // Only trades are counted, and message types not listed here are dropped without notice.
        if (data instanceof Trade) {
            tradeCount++;
            session.onTrade((Trade) data);
        } else if (data instanceof OrderUpdate) {
            session.onOrderUpdate((OrderUpdate) data);
        } else if (data instanceof OrderBookUpdate) {
            session.onOrderBookUpdate((OrderBookUpdate) data);
        } else if (data instanceof CancelAllOrders) {
            session.onCancelAllOrdersAck((CancelAllOrders) data);
        } else if (data instanceof RequestSequenceException) {
            session.onMediationServiceException((RequestSequenceException) data);
        } else if (data instanceof BotBehaviour) {
            // A behaviour received while running replaces the schedule at once.
            setBehaviour((BotBehaviour) data);
        }
    }

    public synchronized int getTradeCount() {
        return tradeCount;
    }

    @Override
    public void terminate(boolean force) {
        // Interrupts a running tick and drops any scheduled ones. Scheduling afterwards, through a
        // later behaviour, throws RejectedExecutionException.
        timer.shutdownNow();
    }

    private synchronized void setBehaviour(BotBehaviour behaviour) {
        this.behaviour = behaviour;
        if (trading != null) {
            // Passing false does not interrupt. A tick already waiting for this lock still runs,
            // and it then sees the new behaviour.
            trading.cancel(false);
        }
        // A rate of zero or less leaves the bot idle until another behaviour arrives.
        if (behaviour.getRate() > 0) {
            // The rate is orders per second, turned into a period in microseconds: a rate of 200
            // gives 5000 µs. The cast truncates, so a rate above 1,000,000 gives a period of 0,
            // which scheduleAtFixedRate rejects.
            long periodMicros = (long) (1000000 / behaviour.getRate());
            trading = timer.scheduleAtFixedRate(this::placeOrder, periodMicros, periodMicros, TimeUnit.MICROSECONDS);
        }
    }

    private synchronized void placeOrder() {
        ActorRef stock = chooseStock();
        // There is no stock when the weights are empty or sum to zero. The rate check covers a
        // tick that runs after a zero-rate behaviour was set.
        if (stock == null || behaviour.getRate() <= 0) {
            return;
        }
        OrderType type = random.nextBoolean() ? OrderType.BUY : OrderType.SELL;
        OrderBookUpdate book = session.getOrderBook(stock);
        // own is the best entry on the bot's side and other is the best on the opposite side; both
        // are null until a book for the stock arrives.
        OrderBookEntry own = book == null ? null : book.getTopOfBook(type);
        OrderBookEntry other = book == null ? null : book.getTopOfBook(type.flip());

        double price;
        // Crossing at the other side's top, for example a buy at the best offer, is what lets bot
        // orders match each other.
        if (other != null && random.nextDouble() < TRADE_CHANCE) {
            price = other.getPrice();
        } else if (own != null) {
            price = type.moveAwayFromTop(own.getPrice(), VOLATILITY * random.nextDouble());
        } else {
            price = STARTING_PRICE;
        }
        try {
            // The price is rounded to cents: 99.4567 becomes 9945.67, rounds to 9946, and gives
            // 99.46.
            session.placeNewOrder(stock, session.getUserId() + "-" + (++orderCount), type,
                    Math.round(price * 100.0) / 100.0, STEP_VOLUME * (1 + random.nextInt(10)));
        } catch (OrderProcessingException e) {
            LOG.debug("%s not trading: %s", this, e.getMessage());
        }
    }

    /**
     * A weighted pick. With weights 1 and 3 the total is 4; a draw of 2.5 drops to 1.5 after the
     * first weight and below zero after the second, so the second stock is chosen. Each stock is
     * chosen with probability equal to its weight over the total.
     */
    private ActorRef chooseStock() {
        double total = 0;
        for (BotBehaviour.BotSegmentBehaviour segment : behaviour.getSegmentBehaviours().values()) {
            total += segment.getWeight();
        }
        double pick = random.nextDouble() * total;
        for (Map.Entry<ActorRef, BotBehaviour.BotSegmentBehaviour> entry : behaviour.getSegmentBehaviours().entrySet()) {
            pick -= entry.getValue().getWeight();
            if (pick < 0) {
                return entry.getKey();
            }
        }
        // Reached when the map is empty or every weight is zero, because pick then starts at 0 and
        // never goes below it.
        return null;
    }

    // ----------------------------------------------------------------------------------
    //  TeldeFenGateway: requests go straight to the stock's actor
    // ----------------------------------------------------------------------------------

    @Override
    public void placeNewOrder(Order order) {
        context.sendTo(order.getStock(), order);
    }

    @Override
    public void updateOrder(OrderUpdate update) {
        context.sendTo(update.getStock(), update);
    }

    @Override
    public void cancelAllOrders(CancelAllOrders cancelReq) {
        context.sendTo(cancelReq.getStock(), cancelReq);
    }

    @Override
    public void complain(Object theComplaint) {
        LOG.warn("%s: %s", this, theComplaint);
    }

    @Override
    public String toString() {
        // Reads context, so it works only after init.
        return "TeldeFenBotActor[" + context.getSelf() + "]";
    }
}
