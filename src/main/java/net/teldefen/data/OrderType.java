package net.teldefen.data;

public enum OrderType
{
    BUY, SELL;

    public OrderType flip()
    {
        return this == BUY ? SELL : BUY;
    }

    public int getPlusForBuyMinusForSell()
    {
        return this == BUY ? 1 : -1;
    }

    /**
     * A price moved away from the top of this side of the book by the relative step
     * (a buy lower, a sell higher); a negative step moves toward the other side, and past it.
     */
    public double moveAwayFromTop(double price, double volatility)
    {
        // For price 100 and step 0.02, a BUY gives 98 and a SELL gives 102.
        return price * (1 - getPlusForBuyMinusForSell() * volatility);
    }
}
