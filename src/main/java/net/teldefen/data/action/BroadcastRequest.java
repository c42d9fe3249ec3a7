package net.teldefen.data.action;

import java.io.Serializable;

/**
 * Asks a stock to broadcast its order book.
 */
public class BroadcastRequest implements Serializable
{
    /**
     * Has no fields; the type alone is the message, as StockActor dispatches by type.
     */
    private static final long serialVersionUID = 1L;
}
