/*
 * Requires subclasses of the shared portfolio aggregator to accept PortfolioListener subscribers.
 */
package net.teldefen.monterey;

public abstract class AbstractPortfolioAggregatorBean extends PortfolioAggregator {

    public abstract void addListener(PortfolioListener listener);

}
