/*
 * Stand-in for Monterey's actor API, not Monterey itself: written from what TeldeFen calls.
 */
package monterey.actor;

import java.io.Serializable;

/**
 * Names an actor; two references are equal when their ids are.
 */
public class ActorRef implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String id;

    public ActorRef(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ActorRef && id.equals(((ActorRef) obj).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
