package net.teldefen.data.response;

import java.io.Serializable;

/**
 * The other side of a trade: its trader and that trader's order reference.
 */
public class CounterParty implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Trade writes both fields with writeUTF, so neither may be null when a Trade is sent.
     */
    private final String trader;
    private final String reference;

    public CounterParty(String trader, String reference) {
	this.trader = trader;
	this.reference = reference;
    }

    public String getTrader() {
	return trader;
    }

    public String getReference() {
	return reference;
    }
}
