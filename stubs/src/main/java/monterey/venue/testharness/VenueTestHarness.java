/*
 * Stand-in for Monterey's venue test harness, not Monterey itself: written from what TeldeFen calls.
 */
package monterey.venue.testharness;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.SerializationUtils;

import monterey.actor.Actor;
import monterey.actor.ActorContext;
import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.actor.MessageContext;
import monterey.actor.MessageListener;
import monterey.actor.annotation.PostResume;
import monterey.actor.annotation.PostStart;
import monterey.actor.annotation.PreSuspend;
import monterey.actor.trait.Suspendable;
import monterey.actor.trait.Terminable;

/**
 * An in-memory venue. Each actor runs on a thread of its own and receives every message as a
 * serialized copy, in the order it was sent. The harness is an actor too
 * ({@link #getEmbeddedActorRef()}): what is sent to it, and what is published on a topic it
 * subscribed to, reaches its listeners in order on one thread.
 */
public class VenueTestHarness {
    private static final Logger LOG = Logger.getLogger(VenueTestHarness.class.getName());

    public static class Factory {
        public static VenueTestHarness newInstance(String name) {
            return new VenueTestHarness(name);
        }
    }

    private final ActorRef self;
    private final ExecutorService listenerThread;
    private final List<MessageListener> listeners = new CopyOnWriteArrayList<MessageListener>();
    private final Map<String, List<MessageListener>> topicListeners = new ConcurrentHashMap<String, List<MessageListener>>();
    private final Map<String, Set<ActorRef>> topicActors = new ConcurrentHashMap<String, Set<ActorRef>>();
    private final Map<ActorRef, Cell> actors = new ConcurrentHashMap<ActorRef, Cell>();

    private VenueTestHarness(String name) {
        this.self = new ActorRef(name);
        this.listenerThread = newThread(name);
    }

    /** An actor's place in the venue: its thread, its current instance, and its context. */
    private class Cell implements ActorContext {
        private final ActorSpec spec;
        private final ActorRef ref;
        private final ExecutorService thread;
        private volatile Actor instance;

        Cell(ActorSpec spec) {
            this.spec = spec;
            this.ref = new ActorRef(spec.getId());
            this.thread = newThread("actor-" + spec.getId());
        }

        @Override
        public ActorRef getSelf() {
            return ref;
        }

        @Override
        public Map<String, ? extends Serializable> getConfig() {
            return spec.getConfig();
        }

        @Override
        public void sendTo(ActorRef target, Object message) {
            deliver(ref, target, serialize(message));
        }

        @Override
        public void publish(String topic, Object message) {
            VenueTestHarness.this.publish(ref, topic, message);
        }

        @Override
        public void subscribe(String topic) {
            topicActors.computeIfAbsent(topic, t -> ConcurrentHashMap.<ActorRef>newKeySet()).add(ref);
        }

        Actor create() throws Exception {
            instance = (Actor) Class.forName(spec.getType()).getDeclaredConstructor().newInstance();
            instance.init(this);
            return instance;
        }

        <T> T call(Callable<T> task) {
            try {
                return thread.submit(task).get();
            } catch (ExecutionException e) {
                throw new RuntimeException("failure in actor " + ref, e.getCause());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }
        }
    }

    public ActorRef getEmbeddedActorRef() {
        return self;
    }

    public void addMessageListener(MessageListener listener) {
        listeners.add(listener);
    }

    public void subscribe(String topic, MessageListener listener) {
        topicListeners.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<MessageListener>()).add(listener);
    }

    /**
     * Creates the actor, calls its init and then its {@link PostStart} methods.
     */
    public ActorRef newActor(ActorSpec spec) {
        final Cell cell = new Cell(spec);
        actors.put(cell.ref, cell);
        cell.call(() -> invokeAnnotated(cell.create(), PostStart.class, null));
        return cell.ref;
    }

    public Object getActorInstance(ActorRef ref) {
        return actors.get(ref).instance;
    }

    public void sendTo(ActorRef target, Object message) {
        deliver(self, target, serialize(message));
    }

    /**
     * Moves the actor: its state is taken from the old instance and a copy handed to a new one,
     * which keeps the reference and the subscriptions.
     */
    public void migrate(ActorRef ref) {
        final Cell cell = actors.get(ref);
        cell.call(() -> {
            Actor old = cell.instance;
            Object state = (old instanceof Suspendable) ? ((Suspendable) old).suspend() : invokeAnnotated(old, PreSuspend.class, null);
            byte[] copy = serialize(state);
            Actor fresh = cell.create();
            if (fresh instanceof Suspendable) {
                ((Suspendable) fresh).resume(deserialize(copy));
            } else {
                invokeAnnotated(fresh, PostResume.class, deserialize(copy));
            }
            return null;
        });
    }

    /**
     * Terminates the actors that are {@link Terminable} and stops every thread.
     */
    public void shutdown() {
        for (Cell cell : actors.values()) {
            if (cell.instance instanceof Terminable) {
                ((Terminable) cell.instance).terminate(false);
            }
            cell.thread.shutdownNow();
        }
        listenerThread.shutdownNow();
        try {
            for (Cell cell : actors.values()) {
                cell.thread.awaitTermination(1, TimeUnit.SECONDS);
            }
            listenerThread.awaitTermination(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void publish(ActorRef source, String topic, Object message) {
        byte[] bytes = serialize(message);
        for (ActorRef subscriber : topicActors.getOrDefault(topic, Set.of())) {
            deliver(source, subscriber, bytes);
        }
        List<MessageListener> subscribed = topicListeners.get(topic);
        if (subscribed != null) {
            toListeners(source, subscribed, bytes);
        }
    }

    private void deliver(final ActorRef source, ActorRef target, final byte[] bytes) {
        if (self.equals(target)) {
            toListeners(source, listeners, bytes);
            return;
        }
        final Cell cell = target == null ? null : actors.get(target);
        if (cell == null) {
            LOG.warning("no actor " + target + " in this venue; message from " + source + " dropped");
            return;
        }
        execute(cell.thread, () -> cell.instance.onMessage(deserialize(bytes), new MessageContext(source)));
    }

    private void toListeners(final ActorRef source, final List<MessageListener> targets, final byte[] bytes) {
        execute(listenerThread, () -> {
            Object message = deserialize(bytes);
            for (MessageListener listener : targets) {
                try {
                    listener.onMessage(message, new MessageContext(source));
                } catch (Exception e) {
                    LOG.log(Level.WARNING, "listener failed on " + message, e);
                }
            }
        });
    }

    private static void execute(ExecutorService thread, Runnable task) {
        try {
            thread.execute(() -> {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    LOG.log(Level.WARNING, "message handling failed", e);
                }
            });
        } catch (RejectedExecutionException e) {
            // the venue is shutting down
        }
    }

    private static Object invokeAnnotated(Object target, Class<? extends Annotation> annotation, Object argument) throws Exception {
        Object result = null;
        for (Method method : target.getClass().getMethods()) {
            if (method.isAnnotationPresent(annotation)) {
                result = method.getParameterCount() == 1 ? method.invoke(target, argument) : method.invoke(target);
            }
        }
        return result;
    }

    private static ExecutorService newThread(final String name) {
        return Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, name);
            thread.setDaemon(true);
            return thread;
        });
    }

    private static byte[] serialize(Object message) {
        return SerializationUtils.serialize((Serializable) message);
    }

    private static Object deserialize(byte[] bytes) {
        return SerializationUtils.deserialize(bytes);
    }
}
