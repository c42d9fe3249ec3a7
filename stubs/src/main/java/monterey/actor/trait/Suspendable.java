/*
 * Stand-in for Monterey's actor API, not Monterey itself: written from what TeldeFen calls.
 */
package monterey.actor.trait;

import java.io.Serializable;

/**
 * An actor that hands over its state when it is moved, and takes it back afterwards.
 */
public interface Suspendable {
    Serializable suspend();

    void resume(Object state);
}
