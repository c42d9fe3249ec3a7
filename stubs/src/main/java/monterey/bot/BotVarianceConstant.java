/*
 * Stand-in for Monterey's bot API, not Monterey itself: written from what TeldeFen calls.
 */
package monterey.bot;

/**
 * A rate that does not vary.
 */
public enum BotVarianceConstant implements BotVariance {
    INSTANCE
}
