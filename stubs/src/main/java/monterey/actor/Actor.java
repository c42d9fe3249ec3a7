/*
 * Stand-in for Monterey's actor API, not Monterey itself: written from what TeldeFen calls.
 */
package monterey.actor;

public interface Actor {
    void init(ActorContext context);

    void onMessage(Object data, MessageContext messageContext);
}
