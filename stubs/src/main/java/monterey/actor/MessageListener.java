/*
 * Stand-in for Monterey's actor API, not Monterey itself: written from what TeldeFen calls.
 */
package monterey.actor;

public interface MessageListener {
    void onMessage(Object payload, MessageContext messageContext) throws Exception;
}
