/*
 * Binds the framework's BotBehaviour to this package's general and per-stock parameter types,
 * passing the message rate and variance to the superclass.
 */
package net.teldefen.users.bot;

import com.cloudsoftcorp.monterey.network.bot.BotBehaviour;
import com.cloudsoftcorp.monterey.network.bot.BotVariance;

public class TeldeFenBotBehaviour extends BotBehaviour<TeldeFenBotParametersGeneral, TeldeFenBotParametersPerStock> {
    
    private static final long serialVersionUID = -5966220156530049729L;

    public TeldeFenBotBehaviour(double totalMsgRate, BotVariance customPeakRateChangeParams) {
        super(totalMsgRate, customPeakRateChangeParams);
    }

}
