/*
 * Stand-in for Monterey's bot API, not Monterey itself: written from what TeldeFen calls.
 */
package monterey.bot;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import monterey.actor.ActorRef;

/**
 * What a bot does: its rate (messages a second) and the weight of each actor it sends to.
 * The stand-in keeps rates constant: a variance is taken and not applied.
 */
public class BotBehaviour implements Serializable {
    private static final long serialVersionUID = 1L;

    public static class BotSegmentBehaviour implements Serializable {
        private static final long serialVersionUID = 1L;

        private final double weight;

        public BotSegmentBehaviour(double weight, BotVariance variance) {
            this.weight = weight;
        }

        public double getWeight() {
            return weight;
        }
    }

    private final double rate;
    private final Map<ActorRef, BotSegmentBehaviour> segments;

    public BotBehaviour(double rate, BotVariance variance) {
        this(rate, variance, Collections.<ActorRef, BotSegmentBehaviour>emptyMap());
    }

    public BotBehaviour(double rate, BotVariance variance, Map<ActorRef, BotSegmentBehaviour> segments) {
        this.rate = rate;
        this.segments = new LinkedHashMap<ActorRef, BotSegmentBehaviour>(segments);
    }

    public double getRate() {
        return rate;
    }

    public Map<ActorRef, BotSegmentBehaviour> getSegmentBehaviours() {
        return segments;
    }
}
