package net.teldefen.monterey;

import com.cloudsoftcorp.monterey.network.api.MediationSegmentService;
import com.cloudsoftcorp.monterey.network.api.MediationSegmentServiceFactory;
import com.cloudsoftcorp.monterey.network.api.SegmentStateBackup;

import net.teldefen.service.TradingParameters;

/**
 * {@link StockHandlerFullBroadcast} service simply doesn't apply any limits to the returned data set 
 * on each order book event: top of book information is broadcast in full (no limit depth). This 
 * configuration item applies to all stocks.
 * 
 * @see net.teldefen.monterey.StockHandler
 *
 */

public class StockHandlerFullBroadcast extends StockHandlerSegmentService {
	
	/**
	 * Each segment gets its own handler instance, paired with a StockHandlerBackup.
	 */
	public static class Factory implements MediationSegmentServiceFactory {
		public MediationSegmentService newSegmentService(String segment) {
			return new StockHandlerFullBroadcast();
		}

		public SegmentStateBackup newSegmentBackup(String segment) {
			return new StockHandlerBackup();
		}
	}
	
	/**
	 * The superclass default is applied first and then replaced with -1, the unlimited depth this
	 * class is for. A depth set on the command line is left in force.
	 */
	protected void configureTradingParameters(TradingParameters params) {
		super.configureTradingParameters(params);
		if (!TradingParameters.UPDATE_DEPTH_COMMAND_LINE_SET) {
			params.setUpdateDepth(-1);
		}
	}

}
