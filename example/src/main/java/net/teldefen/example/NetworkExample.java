/*
 * Builds a local network with one stock-handler segment per stock and one bot gateway, starts the
 * gateway's bot trading all three stocks, and then polls the gateway once a second to print each
 * book's best bid, best offer and traded volume. The segments and the bot behaviour are keyed by
 * the same names in STOCKS. The behaviour is sent only after every stock entry is in its map. The
 * network is shut down after the last poll.
 */
package net.teldefen.example;

import com.cloudsoftcorp.monterey.network.bot.BotBehaviour;
import com.cloudsoftcorp.monterey.network.bot.BotVariance;
import com.cloudsoftcorp.monterey.network.local.LocalNetwork;

import net.teldefen.data.OrderBookEntry;
import net.teldefen.data.OrderType;
import net.teldefen.data.response.OrderBookUpdate;
import net.teldefen.monterey.StockHandlerSegmentService;
import net.teldefen.monterey.TeldeFenGateway;
import net.teldefen.monterey.TeldeFenGatewayForBots;
import net.teldefen.users.bot.TeldeFenBotBehaviour;
import net.teldefen.users.bot.TeldeFenBotParametersPerStock;

/**
 * Runs a network with three stocks and a gateway whose bot trades them, and prints the gateway's
 * web address and, while it runs, the books the gateway holds.
 *
 * Usage: NetworkExample [seconds]
 */
public class NetworkExample {
    private static final String[] STOCKS = { "IBM", "ORCL", "MSFT" };
    private static final double BOT_RATE = 20;

    public static void main(String[] args) throws Exception {
        // With no argument the run lasts 15 seconds; a non-numeric argument makes parseInt throw
        // before anything starts.
        int seconds = args.length > 0 ? Integer.parseInt(args[0]) : 15;
        LocalNetwork network = new LocalNetwork();
        for (String stock : STOCKS) {
            network.addSegment(stock, new StockHandlerSegmentService.Factory());
        }
        // The cast to TeldeFenGateway is what gives access to getOrderBooks and the context used
        // below.
        TeldeFenGateway gateway = (TeldeFenGateway) network.addGateway(new TeldeFenGatewayForBots.Factory());

        TeldeFenBotBehaviour behaviour = new TeldeFenBotBehaviour(BOT_RATE, new BotVariance());
        for (String stock : STOCKS) {
            // Every stock gets weight 1.0, so no stock is favoured over another.
            behaviour.getSegmentBehaviours().put(stock, new BotBehaviour.BotSegmentBehaviour<TeldeFenBotParametersPerStock>(stock, 1.0));
        }
        network.sendManagementMessage(behaviour);
        System.out.println("Order books on the web at " + gateway.getContext().getMetricSupport().getProperty(TeldeFenGateway.LPP_URL_PROPERTY));

        // A value of zero or less skips polling entirely and goes straight to shutdown.
        for (int s = 1; s <= seconds; s++) {
            Thread.sleep(1000);
            System.out.println("Books after " + s + "s:");
            for (OrderBookUpdate book : gateway.getOrderBooks()) {
                OrderBookEntry bid = book.getTopOfBook(OrderType.BUY);
                OrderBookEntry offer = book.getTopOfBook(OrderType.SELL);
                System.out.printf("  %-5s bid %s  offer %s  volume traded %d%n", book.getStock(),
                        bid == null ? "-" : bid.getVolume() + "@" + bid.getPrice(),
                        offer == null ? "-" : offer.getVolume() + "@" + offer.getPrice(), book.getTotalVolumeTraded());
            }
        }
        network.shutdown();
    }
}
