/*
 * A loopback HTTP server answers each request with a freshly rendered table, one row per order
 * book the gateway holds. Each row shows the stock, the best bid and its volume, the best offer
 * and its volume, the last trade price and the total volume traded. start must run before
 * getAddressString, which reads the bound port, and stop may be called more than once.
 */
package net.teldefen.web;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import net.teldefen.data.OrderBookEntry;
import net.teldefen.data.OrderType;
import net.teldefen.data.response.OrderBookUpdate;
import net.teldefen.monterey.TeldeFenGateway;

/**
 * Serves one HTML page of the order books a gateway holds, on 127.0.0.1 at the port set by the
 * system property {@value #PORT_PROPERTY} (0, the default, takes any free port).
 */
public class TeldeFenEmbeddedWebServer {

	public static final String PORT_PROPERTY = "teldefen.web.port";

	private final TeldeFenGateway gateway;
	private HttpServer server;

	public TeldeFenEmbeddedWebServer(TeldeFenGateway gateway) {
		this.gateway = gateway;
	}

	public void start() throws IOException {
		// A backlog of 0 leaves the queue length to the system default. With port 0 the real port
		// is known only after binding, through getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger(PORT_PROPERTY, 0)), 0);
		// The context "/" matches every path, so any URL on this server returns the page.
		server.createContext("/", exchange -> {
			byte[] page = renderPage().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			// The length is the byte count of the UTF-8 body, not the character count.
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		});
		server.start();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			// Clearing the field makes a second stop do nothing.
			server = null;
		}
	}

	public String getAddressString() {
		// Throws a NullPointerException before start or after stop, while server is null.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	private String renderPage() {
		StringBuilder html = new StringBuilder("<html><head><title>TeldeFen</title></head><body>\n<h1>TeldeFen order books</h1>\n<table border=\"1\">\n"
				+ "<tr><th>Stock</th><th>Bid</th><th>Bid volume</th><th>Offer</th><th>Offer volume</th><th>Last trade</th><th>Volume traded</th></tr>\n");
		for (OrderBookUpdate book : gateway.getOrderBooks()) {
			html.append("<tr><td>").append(book.getStock()).append("</td>");
			appendEntry(html, book.getTopOfBook(OrderType.BUY), true);
			appendEntry(html, book.getTopOfBook(OrderType.SELL), true);
			appendEntry(html, book.getLastTrade(), false);
			html.append("<td>").append(book.getTotalVolumeTraded()).append("</td></tr>\n");
		}
		return html.append("</table>\n</body></html>\n").toString();
	}

	private static void appendEntry(StringBuilder html, OrderBookEntry entry, boolean withVolume) {
		// A missing side shows "-". Prices print through String.valueOf, so 43.20 appears as 43.2.
		html.append("<td>").append(entry == null ? "-" : String.valueOf(entry.getPrice())).append("</td>");
		if (withVolume) {
			html.append("<td>").append(entry == null ? "-" : entry.getVolume()).append("</td>");
		}
	}
}
