/*
 * Runs the RDMA RPC server. The constructor decides whether it is enabled, builds the queue pair
 * registry and registers the queue pair service with the RPC server. start() creates the native
 * server and a fixed pool that runs one RdmaServerWorker per completion queue, plus this object's
 * run() loop for background work. Shutdown is a handshake: shutdown() asks the native server to
 * shut down and clears running, then waits. run() keeps touching and pruning queue pairs each
 * second until the native shutdown completes, then sets closed and notifies, after which
 * shutdown() stops the workers and the pool.
 */
package com.peldavik.rdma;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.foundation.CpuPinningManager;
import com.peldavik.foundation.CpuSet;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.server.RequestDispatcher;
import com.peldavik.foundation.pbrpc.server.RequestHistory;
import com.peldavik.metrics.Gauge3;
import com.peldavik.proto.Metrics;
import com.peldavik.rpc.admission.AdmissionControl;
import com.peldavik.rpc.server.RpcServer;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * An RPC server implementation based on RDMA.
 */
public class RdmaServer implements Runnable {
    private static Gauge3 rdmaEnabledMetric = new Gauge3(
            "/rpc_server/rdma_enabled",
            Metrics.MetricDescription.Unit.NO_UNIT,
            "Indicates presence of interfaces that support the Verbs API");
    /**
     * Upper bound on completion handler threads; start() lowers it further to the size of the
     * socket worker CPU set.
     */
    private static final IntegerConstant completionThreads = new IntegerConstant("rdma.serverCompletionThreads", 4);

    private final boolean enabled;
    private QueuePairRegistry registry;
    private RequestDispatcher serviceRegistry;
    private RdmaBufferFactory bufferFactory;
    private RequestHistory requestSink;
    private AdmissionControl admissionControl;

    private ExecutorService executor;
    /**
     * Its size bounds the worker count, and its pinnedThreadHook is given to each worker.
     */
    private CpuSet completionHandlers;
    /**
     * Cleared by shutdown() and read by the background loop running in the pool, hence volatile.
     */
    private volatile boolean running;
    /**
     * Guarded by this object's monitor; set by run() once the native shutdown has completed, and
     * waited on by shutdown().
     */
    private boolean closed;
    private RdmaServerWorker[] workers;

    public RdmaServer(RpcServer anyServiceRegistry,
                      AdmissionControl admissionControl,
                      RequestHistory requestSink,
                      boolean serverEnabled) {
        if (!serverEnabled) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                               "RDMA support is not part of the licensed feature set");
            enabled = false;
            return;
        }
        // Without initialized native RDMA the server stays disabled and leaves its other fields
        // unset.
        if (RdmaSupport.getState() != RdmaState.INITIALIZED) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "RDMA RPC server disabled");
            enabled = false;
            return;
        }

        completionHandlers = CpuPinningManager.getInstance().getSocketWorkerCpus();
        Logging.logMessage(Logging.LEVEL_INFO, this, "RDMA RPC with %d completion handlers", completionHandlers.size());
        this.serviceRegistry = anyServiceRegistry;
        this.admissionControl = admissionControl;
        this.requestSink = requestSink;
        // One registry, sized to the number of verbs contexts reported by the native layer, shared
        // by the service and all workers.
        this.registry = new QueuePairRegistry(RdmaBridge.getNumberOfVerbsContexts(), admissionControl, requestSink);
        bufferFactory = RdmaBufferFactory.getInstance();
        enabled = true;
        running = true;
        closed = false;
        rdmaEnabledMetric.set(1L);

        // Makes the queue pair service reachable through the ordinary RPC server, backed by the
        // same registry the workers use.
        anyServiceRegistry.registerInterface(new RdmaQueuePairService(registry));
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void start() {
        if (!enabled) {
            return;
        }
        // With the default of 4 threads and a CPU set of 2, two workers run and the pool gets
        // three threads, the extra one for run().
        int numCompletionHandlers = Math.min(completionThreads.get(), completionHandlers.size());
        RdmaBridge.createAndStartServer(numCompletionHandlers);
        executor = Executors.newFixedThreadPool(
                numCompletionHandlers + 1,
                new ThreadFactoryBuilder()
                        .setUncaughtExceptionHandler(FatalErrorHandler.getHandler())
                        .build());
        workers = new RdmaServerWorker[numCompletionHandlers];
        for (int i = 0; i < numCompletionHandlers; ++i) {
            // The worker's index doubles as its completion queue index.
            workers[i] = new RdmaServerWorker(serviceRegistry, admissionControl, requestSink,
            		i, completionHandlers.pinnedThreadHook(), bufferFactory, registry);
            executor.execute(workers[i]);
        }

        // Use one thread to do background work
        executor.execute(this);
    }

    public void shutdown() {
        if (!enabled) {
            return;
        }
        // Native shutdown is requested before running is cleared, so the background loop only sees
        // running false after the request was made.
        RdmaBridge.initiateServerShutdown();
        running = false;
        Logging.logMessage(Logging.LEVEL_INFO, this, "Waiting for all queue pairs to be closed");
        // The loop guards against spurious wakeups; only run() sets closed.
        synchronized (this) {
            boolean interrupted = false;
            while (!closed) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Logging.logMessage(Logging.LEVEL_WARN, this, "Interrupt while waiting for queue pairs to close");
                    // The interrupt is remembered and restored after the loop, which keeps waiting
                    // because workers must not stop before queue pairs are closed.
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
        // Make the completion handler thread terminate itself
        for (int i = 0; i < workers.length; ++i) {
            // Workers are stopped only after all queue pairs are closed, so until then they keep
            // polling messages and send completions while the native server drains.
            workers[i].shutdown();
        }
        executor.shutdown();
        try {
            // Waits at most 10 s; a timeout is only logged.
            if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                Logging.logMessage(
                        Logging.LEVEL_ERROR, this, "RDMA Server executor did not terminate within 10 seconds");
            }
        } catch (InterruptedException e) {
            Logging.logMessage(Logging.LEVEL_ERROR, this, "Interrupt during RdmaRpcServer executor shutdown");
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    public void destroy() {
        if (enabled) {
            RdmaBridge.deleteServer();
        }
    }

    /**
     * Runs a worker with the given completion queue index on the calling thread instead of the
     * pool; the call blocks for as long as that worker's loop runs.
     */
    void runWorkerInline(int workerId) {
        RdmaServerWorker worker = new RdmaServerWorker(serviceRegistry,
        		admissionControl, requestSink, workerId, completionHandlers.pinnedThreadHook(), bufferFactory, registry);
        worker.run();
    }

    public ArrayList getQueuePairs() {
        // Returns an empty list when the server is disabled, since the registry is built only for
        // an enabled server.
        if (registry == null) {
            return new ArrayList<>();
        }
        return registry.describeQueuePairs();
    }

    /**
     * Periodic background work on the queue pair registry, once per second,
     * until shutdown was requested and the native server has completed its shutdown.
     */
    @Override
    public void run() {
        while (true) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Logging.logMessage(
                        Logging.LEVEL_ERROR, this, "Background work executor was interrupted");
                // Restores the interrupt flag and ends the loop.
                Thread.currentThread().interrupt();
                return;
            }
            // Touching and pruning continue during shutdown, so dead queue pairs keep being
            // removed until the native side reports completion.
            registry.touchAll();
            registry.removeDeadQueuePairs();
            if (!running && RdmaBridge.checkServerShutdownComplete()) {
                synchronized (this) {
                    closed = true;
                    notify();
                }
                break;
            }
        }
    }

	public String getContextInfo(int ctx) {
		assert registry != null;
		// Assertion only; with the server disabled the registry is null.
		return registry.getContextInfo(ctx);
	}
}
