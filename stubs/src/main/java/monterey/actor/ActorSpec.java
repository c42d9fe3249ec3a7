/*
 * Stand-in for Monterey's actor API, not Monterey itself: written from what TeldeFen calls.
 */
package monterey.actor;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

/**
 * What to create: the actor's class name, its id, and an optional configuration.
 */
public class ActorSpec implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String type;
    private final String id;
    private final Map<String, ? extends Serializable> config;

    public ActorSpec(String type, String id) {
        this(type, id, Collections.<String, Serializable>emptyMap());
    }

    public ActorSpec(String type, String id, Map<String, ? extends Serializable> config) {
        this.type = type;
        this.id = id;
        this.config = config;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public Map<String, ? extends Serializable> getConfig() {
        return config;
    }
}
