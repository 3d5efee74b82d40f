/*
 * Runs an RPC server: a ConnectionAcceptor takes connections, and BucketRequest passes each one,
 * on the acceptor thread, to dispatchConnection, which chooses a ConnectionWorker. One worker is
 * created per socket-worker CPU, and all of them share one executor and one queue-metrics
 * instance. start launches the workers before the acceptor, and shutdown stops the acceptor before
 * the workers. The server reports statistics through StatsSource from the shared executor and
 * queue metrics.
 */
package com.peldavik.foundation.pbrpc.server;

import com.google.common.collect.Lists;
import com.peldavik.bridge.CpuPinning;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.foundation.CpuPinningManager;
import com.peldavik.foundation.CpuSet;
import com.peldavik.foundation.SslOptions;
import com.peldavik.foundation.concurrent.StalledThreadDetector;
import com.peldavik.foundation.concurrent.StatsSource;
import com.peldavik.foundation.concurrent.RequestStats;
import com.peldavik.foundation.concurrent.PoolStats;
import com.peldavik.foundation.concurrent.QueueMetrics;
import com.peldavik.foundation.concurrent.TrackedExecutor;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.channel.SocketChannelWrapper;
import com.peldavik.metrics.Counter3;
import com.peldavik.metrics.Histogram;
import com.peldavik.proto.Metrics;
import com.peldavik.rpc.admission.AdmissionControl;
import com.peldavik.rpc.admission.RpcConfig;

import java.lang.reflect.Field;
import java.lang.reflect.InaccessibleObjectException;
import java.net.InetAddress;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class RpcServer implements StatsSource {
 
    /**
     * When true, a connection whose receiving CPU is known goes to a worker pinned to that CPU
     * instead of the round-robin choice.
     */
    private static final BooleanConstant USE_INCOMING_CPU =
            new BooleanConstant("rpc.server.useIncomingCpu", false);

    private static final Counter3 CONNECTIONS_ASSIGNED_TO_CORE = new Counter3("/rpc_server/connections_assigned_to_core",
            Metrics.MetricDescription.Unit.NO_UNIT,
            "Connections that have a incoming core (SO_INCOMING_CPU), for which we have a worker");
    /**
     * Buckets are the integers 0 through the highest available core number, so each recorded CPU
     * has its own bucket.
     */
    private static final Histogram INCOMING_CPUS = new Histogram("/rpc_server/incoming_cpus",
            "CPU numbers of new connections",
            createIdentityArray(CpuPinning.getAvailableCores()),
            Metrics.MetricDescription.Unit.NO_UNIT);
    private final List<ConnectionWorker> workers;
    /**
     * Round-robin cursor, changed only in dispatchConnection, which runs on the acceptor thread.
     */
    private int nextWorker;
    private final ConnectionAcceptor acceptor;
    private final AdmissionControl registry;
    private final TrackedExecutor executor;
    private final QueueMetrics queueMetrics;
    private final RequestHistory requestHistory;

    public RpcServer(int port, InetAddress[] listeningInterfaces, RequestDispatcher rq,
            SslOptions securityContext, AdmissionControl registry, RequestHistory requestHistory, String serverLabel) {
        this.requestHistory = requestHistory;
        this.registry = registry;
        // The "-" suffix appears in the acceptor's thread name before its own marker.
        acceptor = new ConnectionAcceptor(port, listeningInterfaces, securityContext, new BucketRequest(this),
                serverLabel + "-");

        CpuSet socketWorkerCores = CpuPinningManager.getInstance().getSocketWorkerCpus();
        // The shared executor is sized to the number of socket-worker CPUs.
        executor = new TrackedExecutor(serverLabel + "-Pb", socketWorkerCores.size());
        queueMetrics = new QueueMetrics(serverLabel + "-Pb", 0);
        workers = new ArrayList<>();
        // Each worker receives the next value from the socket-worker CPU set, so the worker count
        // equals that set's size.
        for (int i = 0; i < socketWorkerCores.size(); i++) {
            workers.add(new RpcConfig(rq, registry, serverLabel,
                    socketWorkerCores.next(), executor, queueMetrics));
        }
        StalledThreadDetector.register(serverLabel, this);
    }

    public void start() {
        Logging.logMessage(Logging.LEVEL_INFO, this, "Starting RPC Server with %d workers", workers.size());
        for (ConnectionWorker r : workers) {
            r.start();
        }
        // The acceptor starts last, so no connection is dispatched before every worker has been
        // started.
        acceptor.start();
    }

    public void pause() {
        // Blocks until the acceptor thread has reported started.
        acceptor.waitForStartup();
    }

    public void shutdown() {
        // The acceptor stops first, so no new connection reaches a worker that is shutting down.
        acceptor.shutdown();
        for (ConnectionWorker r : workers) {
            r.shutdown();
        }
    }

    public void resume() {
        for (ConnectionWorker r : workers) {
            // Waits for every worker and then the acceptor to finish stopping; call it after
            // shutdown.
            r.waitForShutdown();
        }
        acceptor.waitForShutdown();
    }

    public void setLabel(String newLabel) {
        for (ConnectionWorker r : workers) {
            r.setLabel(newLabel);
        }
    }

    /** A device target whose worker threads are all stalled: logged; the data service reports it to the registry. */
    public void reportStall(String deviceTarget) {
        Logging.logMessage(Logging.LEVEL_ERROR, this, "All worker threads of %s are stalled", deviceTarget);
    }

    private static int getFileDescriptor(SocketChannel channel) throws IllegalAccessException, NoSuchFieldException {
        // Reads the private fdVal field of the JDK socket channel by reflection; it throws if the
        // field is missing or the module does not open it to this code.
        Field fdField = channel.getClass().getDeclaredField("fdVal");
        fdField.setAccessible(true);
        int ret = fdField.getInt(channel);
        fdField.setAccessible(false);
        return ret;
    }
        
    private void dispatchConnection(final SocketChannelWrapper channel) {
        // The cursor advances before use, so with 4 workers the first connections go to workers 1,
        // 2, 3 and then 0.
        nextWorker = (nextWorker + 1) % workers.size();

        int incomingCpu = -1;
        try {
            // Any failure to get the descriptor is logged at debug level and leaves incomingCpu at
            // -1, which skips both the histogram and CPU matching.
            incomingCpu = CpuPinning.getIncomingCoreForSocket(getFileDescriptor(channel.getChannel()));
        } catch (InaccessibleObjectException | ClassCastException | NoSuchFieldException | IllegalAccessException e) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "Can't get fd %s", e.toString());
        }
        if (incomingCpu != -1) {
            INCOMING_CPUS.record(incomingCpu);
        }
        // prefer the worker pinned to the core that received the connection
        if (incomingCpu != -1 && USE_INCOMING_CPU.get()) {
            for (int i = 0; i < workers.size(); i++) {
                // The first worker whose CPUs include the receiving core wins, and the cursor
                // moves there, so round-robin continues from that worker.
                if (workers.get(i).getCpus().contains(incomingCpu)) {
                    CONNECTIONS_ASSIGNED_TO_CORE.increment();
                    nextWorker = i;
                    break;
                }
            }
        }
        workers.get(nextWorker).addConnection(channel, requestHistory);
    }

    public RequestHistory getProcessor() {
        return requestHistory;
    }

    public List getActiveConnections() {
        List results = Lists.newArrayList();
        for (ConnectionWorker r : workers) {
            results.addAll(r.getActiveConnections());
        }
        return results;
    }

    public List getWorkerInfos() {
        List results = Lists.newArrayList();
        for (ConnectionWorker r : workers) {
            results.add(r.getWorkerInfo());
        }
        return results;
    }

    public Map getProperties() {
        return registry.describe();
    }

    @Override
    public RequestStats getRequestStats() {
        return executor.snapshot();
    }

    @Override
    public PoolStats getPoolStats() {
        return queueMetrics.snapshot(Collections.emptyMap());
    }

    /**
     * Builds bucket bounds 0 through the largest core number; for cores {0, 2, 5} it returns [0,
     * 1, 2, 3, 4, 5], and for an empty array it returns [0].
     */
    private static long[] createIdentityArray(int[] map) {
        int maxIndex = 0;
        for (int i = 0; i < map.length; i++) {
            maxIndex = Math.max(map[i], maxIndex);
        }
        long[] identitybuckets = new long[maxIndex + 1];
        for (int i = 0; i < identitybuckets.length; i++) {
            identitybuckets[i] = i;
        }
        return identitybuckets;
    }

    /** Hands each connection the acceptor takes to a socket worker of the server. */
    private static class BucketRequest implements java.util.function.Function {
        private final RpcServer server;

        BucketRequest(RpcServer server) {
            this.server = server;
        }

        @Override
        public Object apply(Object channel) {
            // Always returns null; the acceptor ignores the result.
            server.dispatchConnection((SocketChannelWrapper) channel);
            return null;
        }
    }
}
