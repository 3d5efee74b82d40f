package com.peldavik.foundation.concurrent;

import com.peldavik.authorization.IdentityProvider;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.scheduler.SchedulingLatencyProvider;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.scheduler.PriorityCounters;
import com.peldavik.foundation.scheduler.SchedulerStats;
import com.peldavik.foundation.scheduler.ShardedRunnableScheduler;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.RpcTargets;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs one priority-scheduled executor per device and routes the requests of the interfaces that
 * use {@link #getDispatcher()} to the executor of their target device (the rpc target is the
 * device's name as clients address it, storage_device:&lt;id&gt;).
 */
public class SchedulerRegistry {

    /**
     * Shared by all devices; it picks the executor by a request's rpc target.
     */
    private final RpcRouter dispatcher;

    /**
     * Keyed by device id; holds one executor per device while it runs.
     */
    private final Map<Long, PartitionedExecutor> executors = new ConcurrentHashMap<>();

    /**
     * @param identityProvider authorizes the routed requests
     * @param interfacesById the rpc server's interfaces by id, which the routed requests run on
     * @param handlersByInterface per interface id the BufferHandler that reads a request's
     *        priority and weight from its payload
     */
    public SchedulerRegistry(IdentityProvider identityProvider, Map interfacesById,
            Map handlersByInterface) {
        this.dispatcher = new RpcRouter(identityProvider, interfacesById, handlersByInterface);
    }

    public RpcRouter getDispatcher() {
        return dispatcher;
    }

    /**
     * Starts the executor of a device, with {@code threads} workers, and routes the device's
     * requests to it.
     *
     * @param backOffLimit how many low-priority (negative) or final tasks may run at once
     * @throws ErrorResponseException if an executor of the device is already running
     */
    public PartitionedExecutor startExecutor(long deviceId, int threads, int backOffLimit,
            PriorityConfig priorityConfig, SchedulerStats schedulerStats,
            SchedulingLatencyProvider latencyProvider) throws ErrorResponseException {
        String target = RpcTargets.STORAGE_DEVICE_PREFIX + deviceId;
        // Executor and thread base name, e.g. "D-7" for device 7.
        String name = "D-" + deviceId;
        // Built before the duplicate check; if the device already runs, these are dropped without
        // being started.
        PriorityCounters counters = new PriorityCounters(name, priorityConfig,
                latencyProvider::getSchedulingLatency);
        ShardedRunnableScheduler queue =
                new ShardedRunnableScheduler(priorityConfig, counters, backOffLimit);
        PartitionedExecutor executor = new HashPartitionedExecutor(name,
                Collections.singletonList(new ThreadPoolScheduler(name, threads, queue)));
        // putIfAbsent checks and registers in one step, so of two concurrent starts of one device
        // only one goes on.
        if (executors.putIfAbsent(deviceId, executor) != null) {
            throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS,
                    "Executor of device %d is already running", deviceId);
        }
        // Started and added to the stats before routing, so no request is routed to an executor
        // that has not started.
        executor.start();
        schedulerStats.addScheduler(name);
        dispatcher.registerTarget(target, executor);
        Logging.logMessage(Logging.LEVEL_INFO, this, "Started executor %s with %d threads", name, threads);
        return executor;
    }

    /**
     * Stops routing to the device and stops its executor; unknown devices are ignored.
     */
    public void stopExecutor(long deviceId) {
        // Routing stops first, so no new request reaches the executor while it shuts down. A
        // device never started finds nothing to remove.
        dispatcher.unregisterTarget(RpcTargets.STORAGE_DEVICE_PREFIX + deviceId);
        PartitionedExecutor executor = executors.remove(deviceId);
        if (executor != null) {
            executor.shutdown();
        }
    }

    public void start() {
        dispatcher.start();
    }

    /**
     * Stops the dispatcher and every executor still running.
     *
     * @throws InterruptedException if the calling thread was interrupted while the executors'
     *         workers were being joined
     */
    public void shutdown() throws InterruptedException {
        // The dispatcher stops first, so no request is routed while the executors go.
        dispatcher.shutdown();
        // The ConcurrentHashMap key set allows the removals stopExecutor makes during this loop.
        for (Long deviceId : executors.keySet()) {
            stopExecutor(deviceId);
        }
        // Reading the flag clears it; an interrupt during the stops is reported as this exception
        // instead.
        if (Thread.interrupted()) {
            throw new InterruptedException("interrupted while stopping the device executors");
        }
    }
}
