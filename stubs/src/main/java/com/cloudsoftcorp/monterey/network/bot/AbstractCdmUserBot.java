/*
 * Stand-in for Monterey's bot API, not Monterey itself: written from what TeldeFen calls.
 */
package com.cloudsoftcorp.monterey.network.bot;

import com.cloudsoftcorp.monterey.control.api.DemoClock;
import com.cloudsoftcorp.monterey.network.api.ClientGatewayContext;
import com.cloudsoftcorp.monterey.network.api.LppClientGateway;

import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A bot on a client gateway, running on a thread of its own. While its behaviour has a rate above
 * zero it asks for a request about that many times a second, in a segment chosen by weight.
 */
public abstract class AbstractCdmUserBot<G, S> {
    private static final Logger LOG = Logger.getLogger(AbstractCdmUserBot.class.getName());
    private static final long IDLE_MILLIS = 100;
    private static final long STOP_MILLIS = 1000;

    private final Random random = new Random();
    private volatile BotBehaviour<G, S> behaviour;
    private volatile boolean trading = true;
    private Thread thread;

    public void initializeBot(String botName, LppClientGateway gateway, ClientGatewayContext context) {
        thread = new Thread(this::run, "bot-" + botName);
        thread.setDaemon(true);
        thread.start();
    }

    public void setBotParameters(BotBehaviour<G, S> behaviour) {
        this.behaviour = behaviour;
    }

    public void setClock(DemoClock clock) {
        // the stand-in runs on the system clock
    }

    public void stopTrading() {
        trading = false;
        if (thread != null) {
            thread.interrupt();
            try {
                if (thread != Thread.currentThread()) {
                    thread.join(STOP_MILLIS); // no request is sent once stopped
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public abstract void makeMediationRequest(BotBehaviour.BotSegmentBehaviour<S> segment, G generalParameters)
            throws InterruptedException;

    protected void onIterationBegin() {
    }

    protected void onMissingBotParameters(BotBehaviour<G, S> behaviour) {
    }

    protected void onError(Exception e) {
        LOG.log(Level.WARNING, this + " stopped by error", e);
        stopTrading();
    }

    private void run() {
        try {
            while (trading) {
                BotBehaviour<G, S> current = behaviour;
                if (current == null || current.getPeakRateMsgsPerSec() <= 0) {
                    Thread.sleep(IDLE_MILLIS);
                    continue;
                }
                onIterationBegin();
                if (isMissingParameters(current)) {
                    onMissingBotParameters(current);
                }
                makeMediationRequest(chooseSegment(current), current.getAppCustomBotParameters());
                Thread.sleep((long) (1000 / current.getPeakRateMsgsPerSec()));
            }
        } catch (InterruptedException e) {
            // stopped
        } catch (Exception e) {
            onError(e);
        }
    }

    private boolean isMissingParameters(BotBehaviour<G, S> current) {
        boolean missing = current.getAppCustomBotParameters() == null;
        for (BotBehaviour.BotSegmentBehaviour<S> segment : current.getSegmentBehaviours().values()) {
            missing |= segment.getAppCustomBotParameters() == null;
        }
        return missing;
    }

    private BotBehaviour.BotSegmentBehaviour<S> chooseSegment(BotBehaviour<G, S> current) {
        double total = 0;
        for (BotBehaviour.BotSegmentBehaviour<S> segment : current.getSegmentBehaviours().values()) {
            total += segment.getWeight();
        }
        double pick = random.nextDouble() * total;
        for (BotBehaviour.BotSegmentBehaviour<S> segment : current.getSegmentBehaviours().values()) {
            pick -= segment.getWeight();
            if (pick < 0) {
                return segment;
            }
        }
        return null;
    }
}
