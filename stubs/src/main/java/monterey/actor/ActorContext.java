/*
 * Stand-in for Monterey's actor API, not Monterey itself: written from what TeldeFen calls.
 */
package monterey.actor;

import java.io.Serializable;
import java.util.Map;

/**
 * What the venue offers an actor: its own reference, its spec's configuration, and messaging.
 */
public interface ActorContext {
    ActorRef getSelf();

    Map<String, ? extends Serializable> getConfig();

    void sendTo(ActorRef target, Object message);

    void publish(String topic, Object message);

    void subscribe(String topic);
}
