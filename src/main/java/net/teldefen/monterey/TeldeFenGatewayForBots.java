/*
 * Runs the gateway with bot users. At initialize it creates one bot under a random four-character
 * id and registers the bot's user session like any other user. Bot behaviour and clock messages
 * from management are passed to every bot, and any other message is logged and ignored. stop stops
 * all bots, then the inherited user sessions.
 */
package net.teldefen.monterey;

import com.cloudsoftcorp.monterey.control.api.DemoClock;
import com.cloudsoftcorp.monterey.network.api.ClientGatewayContext;
import com.cloudsoftcorp.monterey.network.api.LppClientGateway;
import com.cloudsoftcorp.monterey.network.api.LppClientGatewayFactory;
import com.cloudsoftcorp.monterey.network.api.LppStateBackup;
import com.cloudsoftcorp.monterey.network.bot.BotBehaviour;
import com.cloudsoftcorp.monterey.network.bot.BotBehaviourForStopping;
import com.cloudsoftcorp.util.Loggers;
import com.cloudsoftcorp.util.StringUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import net.teldefen.users.IUserSession;
import net.teldefen.users.bot.TeldeFenBot;

public class TeldeFenGatewayForBots extends TeldeFenGateway implements LppClientGateway.ManagementExtension {
	
	public static class Factory implements LppClientGatewayFactory {
		public LppClientGateway newClientGateway() {
			return new TeldeFenGatewayForBots();
		}

		public LppStateBackup newClientGatewayBackup() {
			return null;
		}
	}
	
	private static final Logger LOG = Loggers.getLogger(TeldeFenGatewayForBots.class);
	
	/**
	 * Bots by name; addNewBot adds entries and stopBot removes them.
	 */
	HashMap<String, TeldeFenBot> bots = new HashMap<String, TeldeFenBot>();
	Map<String, IUserSession> users = new LinkedHashMap<String, IUserSession>();
	
	public TeldeFenGatewayForBots() {
		super();
	}

	@Override public void initialize(ClientGatewayContext context, Object stateToResume) {
		super.initialize(context, stateToResume);
		// The bot is created after super.initialize, so getContext already returns the context the
		// bot needs.
		addNewBot(StringUtils.makeRandomId(4));
	}

	private TeldeFenBot addNewBot(String botName) {
		TeldeFenBot bot = new TeldeFenBot();
		bots.put(botName, bot);
		// The bot is initialized before its session is registered, so it is set up before any
		// message can be routed to it.
		bot.initializeBot(botName, this, getContext());
		registerUser(botName, bot.getUserSession());
		LOG.info("registered BOT "+botName+" at "+this);
		return bot;
	}
	
	// ----------------------------------------------------------------------------------
	//  LppClientGateway.ManagementExtension implementation
	// ----------------------------------------------------------------------------------
	
	@Override public void onManagementMessage(Object data) {
		if (data instanceof BotBehaviour) {
			for (TeldeFenBot bot : bots.values()) {
				// Every bot receives the same behaviour object.
				bot.setBotParameters((BotBehaviour) data);
				boolean isStopping = (data instanceof BotBehaviourForStopping);
			}
		} else if (data instanceof DemoClock) {
			for (TeldeFenBot bot : bots.values()) {
				bot.setClock((DemoClock) data);
			}
		} else {
			LOG.warning("client ignoring management message "+data);
		}
	}

	@Override public void stop() {
		while (!bots.isEmpty()) {
			stopBot(bots.keySet().iterator().next());
		}
		// Bots are stopped first; super.stop then stops all registered sessions, including the
		// bots' own.
		super.stop();
	}

	private void stopBot(String botName) {
		// Removing before stopping makes each loop pass in stop shrink the map, so the loop ends.
		TeldeFenBot bot = bots.remove(botName);
		bot.stop();
	}

}
