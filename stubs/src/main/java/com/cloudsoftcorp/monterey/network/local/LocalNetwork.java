/*
 * Stand-in for a Monterey network, not Monterey itself: written from what TeldeFen calls.
 */
package com.cloudsoftcorp.monterey.network.local;

import com.cloudsoftcorp.monterey.control.workrate.api.WorkrateItem;
import com.cloudsoftcorp.monterey.network.api.ClientGatewayContext;
import com.cloudsoftcorp.monterey.network.api.LppClientGateway;
import com.cloudsoftcorp.monterey.network.api.LppClientGatewayFactory;
import com.cloudsoftcorp.monterey.network.api.MediationSegmentService;
import com.cloudsoftcorp.monterey.network.api.MediationSegmentServiceFactory;
import com.cloudsoftcorp.monterey.network.api.MetricSupport;
import com.cloudsoftcorp.monterey.network.api.SegmentServiceContext;
import com.cloudsoftcorp.monterey.network.api.SegmentStateBackup;
import com.cloudsoftcorp.monterey.network.api.SenderReference;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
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

import monterey.actor.ActorRef;

/**
 * A Monterey network in one process: segments (a primary service and its backup each) and client
 * gateways. Every message is delivered as a serialized copy, in order, on one delivery thread:
 * a gateway's request goes to its segment's primary and to the backup; a service's private
 * message goes to the gateway the user's requests came from; a broadcast to every gateway.
 */
public class LocalNetwork {
    private static final Logger LOG = Logger.getLogger(LocalNetwork.class.getName());

    private final ExecutorService delivery = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "network-delivery");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, Segment> segments = new ConcurrentHashMap<String, Segment>();
    private final List<Gateway> gateways = new CopyOnWriteArrayList<Gateway>();
    private final Map<String, Gateway> gatewayOfUser = new ConcurrentHashMap<String, Gateway>();

    private class Segment implements SegmentServiceContext {
        private final String id;
        private final MediationSegmentServiceFactory factory;
        private final SegmentStateBackup backup;
        private volatile MediationSegmentService primary;
        private volatile MetricSupport metrics;

        Segment(String id, MediationSegmentServiceFactory factory) {
            this.id = id;
            this.factory = factory;
            this.backup = factory.newSegmentBackup(id);
        }

        void startPrimary(Object state) {
            metrics = new MetricSupport();
            primary = factory.newSegmentService(id);
            primary.initialize(this, state);
        }

        @Override
        public String getSegment() {
            return id;
        }

        @Override
        public MetricSupport getMetricSupport() {
            return metrics;
        }

        @Override
        public void send(SenderReference sender, Serializable data) {
            final Gateway gateway = sender == null ? null : gatewayOfUser.get(sender.getId());
            if (gateway == null) {
                LOG.warning("segment " + id + ": no gateway for user " + sender + "; dropped " + data);
                return;
            }
            final String user = sender.getId();
            final byte[] bytes = SerializationUtils.serialize(data);
            deliver(() -> gateway.gateway.onPrivateMessage(user, id, SerializationUtils.deserialize(bytes)));
        }

        @Override
        public void broadcast(Serializable data) {
            final byte[] bytes = SerializationUtils.serialize(data);
            for (final Gateway gateway : gateways) {
                deliver(() -> gateway.gateway.onPublicMessage(id, SerializationUtils.deserialize(bytes)));
            }
        }
    }

    private class Gateway implements ClientGatewayContext {
        private final LppClientGateway gateway;
        private final MetricSupport metrics = new MetricSupport();

        Gateway(LppClientGateway gateway) {
            this.gateway = gateway;
        }

        @Override
        public void sendMediationRequest(final String user, final ActorRef stock, Object data) {
            gatewayOfUser.put(user, this);
            final byte[] bytes = SerializationUtils.serialize((Serializable) data);
            deliver(() -> {
                Segment segment = segments.get(stock.getId());
                if (segment == null) {
                    LOG.warning("no segment " + stock + "; request from " + user + " dropped");
                    return;
                }
                segment.primary.doMediation(new SenderReference(user), SerializationUtils.deserialize(bytes));
                segment.backup.onMediation(new SenderReference(user), SerializationUtils.deserialize(bytes));
            });
        }

        @Override
        public MetricSupport getMetricSupport() {
            return metrics;
        }

        @Override
        public void error(String message, Throwable e) {
            LOG.log(Level.SEVERE, message, e);
        }
    }

    /**
     * Adds a segment: a primary service and its backup, both from the factory.
     */
    public void addSegment(final String id, final MediationSegmentServiceFactory factory) {
        call(() -> {
            Segment segment = new Segment(id, factory);
            segments.put(id, segment);
            segment.startPrimary(null);
            segment.backup.initialize(id, null);
            return null;
        });
    }

    /**
     * Adds a client gateway from the factory, initialized, and returns it.
     */
    public LppClientGateway addGateway(final LppClientGatewayFactory factory) {
        return call(() -> {
            Gateway gateway = new Gateway(factory.newClientGateway());
            gateways.add(gateway);
            gateway.gateway.initialize(gateway, null);
            return gateway.gateway;
        });
    }

    /**
     * Sends a management message to every gateway that takes them.
     */
    public void sendManagementMessage(Serializable data) {
        final byte[] bytes = SerializationUtils.serialize(data);
        for (final Gateway gateway : gateways) {
            if (gateway.gateway instanceof LppClientGateway.ManagementExtension) {
                deliver(() -> ((LppClientGateway.ManagementExtension) gateway.gateway).onManagementMessage(SerializationUtils.deserialize(bytes)));
            }
        }
    }

    /**
     * The segment's primary has failed: a new one starts from a copy of the backup's state.
     */
    public void failover(final String id) {
        call(() -> {
            Segment segment = segments.get(id);
            segment.startPrimary(SerializationUtils.clone(segment.backup.getState()));
            return null;
        });
    }

    /**
     * The workrate items that the segments' services report.
     */
    public List<WorkrateItem> getWorkrateItems() {
        return call(() -> {
            List<WorkrateItem> items = new ArrayList<WorkrateItem>();
            for (Segment segment : segments.values()) {
                items.addAll(segment.metrics.getWorkrateItems());
            }
            return items;
        });
    }

    /**
     * Shuts down every gateway and service, then the delivery thread; once.
     */
    public void shutdown() {
        if (delivery.isShutdown()) {
            return;
        }
        call(() -> {
            for (Gateway gateway : gateways) {
                gateway.gateway.shutdown();
            }
            for (Segment segment : segments.values()) {
                segment.primary.shutdown();
                segment.backup.shutdown();
            }
            return null;
        });
        delivery.shutdownNow();
        try {
            delivery.awaitTermination(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void deliver(final Runnable task) {
        try {
            delivery.execute(() -> {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    LOG.log(Level.WARNING, "message handling failed", e);
                }
            });
        } catch (RejectedExecutionException e) {
            // the network is shut down
        }
    }

    private <T> T call(Callable<T> task) {
        try {
            return delivery.submit(task).get();
        } catch (ExecutionException e) {
            throw new RuntimeException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }
}
