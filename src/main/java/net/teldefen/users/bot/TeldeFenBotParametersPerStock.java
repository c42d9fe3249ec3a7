/*
 * Serializable per-stock settings: segment name, the price and volume used when the book is empty,
 * price volatility, and the step to which order volumes are rounded.
 */
package net.teldefen.users.bot;

import java.io.Serializable;

public class TeldeFenBotParametersPerStock implements Serializable {
    private static final long serialVersionUID = 7486224685193169561L;

    String segmentName;
    double startingPrice;
    double volatility;
    long startingVolume;
    /**
     * Order volumes are rounded up to a multiple of this; the fallback random volume ranges from 1
     * to ten times it.
     */
    long stepVolume;

    public TeldeFenBotParametersPerStock(String segmentName, double startingPrice, double volatility, long startingVolume, long stepVolume) {
        this.segmentName = segmentName;
        this.startingPrice = startingPrice;
        this.startingVolume = startingVolume;
        this.volatility = volatility;
        this.stepVolume = stepVolume;
    }

    /**
     * Uses the same defaults as the name-only form except for the given starting price.
     */
    public TeldeFenBotParametersPerStock(String segmentName, double startingPrice) {
        this.segmentName = segmentName;
        this.startingPrice = startingPrice;
        this.volatility = 0.01;
        this.startingVolume = 100;
        this.stepVolume = 10;
    }

    /**
     * Used by onMissingBotParameters with the segment id, starting at price 100 with volatility
     * 0.01, volume 100 and step 10.
     */
    public TeldeFenBotParametersPerStock(String segmentName) {
        this.segmentName = segmentName;
        this.startingPrice = 100;
        this.volatility = 0.01;
        this.startingVolume = 100;
        this.stepVolume = 10;
    }

    public String getSegmentName() {
        return segmentName;
    }

    public double getStartingPrice() {
        return startingPrice;
    }

    public long getStartingVolume() {
        return startingVolume;
    }

    public double getVolatility() {
        return volatility;
    }

    public long getStepVolume() {
        return stepVolume;
    }
    
    public void setStartingPrice(double startingPrice) {
        this.startingPrice = startingPrice;
    }

}
