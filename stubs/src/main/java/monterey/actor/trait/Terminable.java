/*
 * Stand-in for Monterey's actor API, not Monterey itself: written from what TeldeFen calls.
 */
package monterey.actor.trait;

public interface Terminable {
    void terminate(boolean force);
}
