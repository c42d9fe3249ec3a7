/*
 * Stand-in for Monterey's bot API, not Monterey itself: written from what TeldeFen calls.
 */
package com.cloudsoftcorp.monterey.network.bot;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a bot does: its peak rate (requests a second), the segments it sends to with their weights,
 * and the application's own parameters, general (G) and per segment (S).
 */
public class BotBehaviour<G, S> implements Serializable {
    private static final long serialVersionUID = 1L;

    public static class BotSegmentBehaviour<S> implements Serializable {
        private static final long serialVersionUID = 1L;

        private final String segmentId;
        private final double weight;
        private S appCustomBotParameters;

        public BotSegmentBehaviour(String segmentId, double weight) {
            this.segmentId = segmentId;
            this.weight = weight;
        }

        public String getSegmentId() {
            return segmentId;
        }

        public double getWeight() {
            return weight;
        }

        public S getAppCustomBotParameters() {
            return appCustomBotParameters;
        }

        public void setAppCustomBotParameters(S appCustomBotParameters) {
            this.appCustomBotParameters = appCustomBotParameters;
        }
    }

    private final double peakRateMsgsPerSec;
    private final Map<String, BotSegmentBehaviour<S>> segments = new LinkedHashMap<String, BotSegmentBehaviour<S>>();
    private G appCustomBotParameters;

    public BotBehaviour(double peakRateMsgsPerSec, BotVariance variance) {
        this.peakRateMsgsPerSec = peakRateMsgsPerSec;
    }

    public double getPeakRateMsgsPerSec() {
        return peakRateMsgsPerSec;
    }

    /** The segments by id; add to it to have the bot send there. */
    public Map<String, BotSegmentBehaviour<S>> getSegmentBehaviours() {
        return segments;
    }

    public G getAppCustomBotParameters() {
        return appCustomBotParameters;
    }

    public void setAppCustomBotParameters(G appCustomBotParameters) {
        this.appCustomBotParameters = appCustomBotParameters;
    }
}
