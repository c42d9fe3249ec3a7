/*
 * Variant of StockActor that sets the update depth to -1 unless the command line already set it.
 */
package net.teldefen.monterey;

import net.teldefen.service.TradingParameters;

public class StockActorFullBroadcast extends StockActor {
    
    @Override
    protected void configureTradingParameters(TradingParameters params) {
        super.configureTradingParameters(params);

        if (!TradingParameters.UPDATE_DEPTH_COMMAND_LINE_SET) {
            params.setUpdateDepth(-1);
        }        
    }        
}
