/*
 * Serializable bot-wide settings: the chances makeMediationRequest subtracts in turn from its
 * random draw, and the target blotter size for cancel odds.
 */
package net.teldefen.users.bot;

import java.io.Serializable;

public class TeldeFenBotParametersGeneral implements Serializable {
    private static final long serialVersionUID = 8575051788622065955L;
    
    public double cancelAllInAllSegmentsChance = 0;
    public double cancelAllInOneSegmentChance = 0;
    public double tradeChance = 0.05;
    public double orderInSpread = 0.05;
    public double inverseChance = 0.1;
    public int targetBlotterSizeApprox = 200;
}
