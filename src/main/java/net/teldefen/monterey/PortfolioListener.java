package net.teldefen.monterey;

import java.util.Map;

import net.teldefen.data.PortfolioEntry;

/** Call-back for Portfolio subscribers.
 *
 */
public interface PortfolioListener {
    /** subscriber.
     *
     * @param port = (Map(stockname => entry))
     */
    void update(Map<String, PortfolioEntry> port);
}
