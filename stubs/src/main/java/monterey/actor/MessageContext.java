/*
 * Stand-in for Monterey's actor API, not Monterey itself: written from what TeldeFen calls.
 */
package monterey.actor;

public class MessageContext {
    private final ActorRef source;

    public MessageContext(ActorRef source) {
        this.source = source;
    }

    public ActorRef getSource() {
        return source;
    }
}
