/*
 * Stand-in for Monterey's bot API, not Monterey itself: written from what TeldeFen calls.
 */
package monterey.bot;

import java.io.Serializable;

/**
 * How a bot's rate may vary over time.
 */
public interface BotVariance extends Serializable {
}
