/*
 * Runs a fixed set of worker threads that drain one shared request queue, rejecting requests the
 * queue refuses and reporting requests that run too long. The constructor picks a timed fair queue
 * or a priority queue, builds one worker and thread per slot, and registers with the stall
 * detector. start launches the threads; shutdown interrupts and joins them, then drops metrics and
 * unregisters. checkStalls keeps the last reported stalled set between calls so that each distinct
 * stall is logged once.
 */
package com.peldavik.rpc.server;

import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.foundation.CrashReport;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.concurrent.PoolStats;
import com.peldavik.foundation.concurrent.PriorityConfig;
import com.peldavik.foundation.concurrent.QueueMetrics;
import com.peldavik.foundation.concurrent.RequestStats;
import com.peldavik.foundation.concurrent.StalledThreadDetector;
import com.peldavik.foundation.concurrent.StatsSource;
import com.peldavik.foundation.concurrent.TrackedExecutor;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.server.RpcServerRequest;
import com.peldavik.metrics.Counter;
import com.peldavik.metrics.Metric;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.POSIXErrno;
import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class RpcWorkerPool implements StatsSource, ServerLifecycle {

    private final static BooleanConstant restartOnStall = new BooleanConstant(
            "rpc.server.restartOnRequestStall", false);
    private final static BooleanConstant stallDetection = new BooleanConstant(
            "rpc.server.enableStallDetection", true);

    private static final Counter stalledThreads = new Counter("/rpc_server/stalled_threads",
            Metrics.MetricDescription.Unit.NO_UNIT,
            "Requests with a long processing time");

    private final RequestQueue queue;
    private final List<Thread> threads;
    private final List<RequestWorker> workers;

    private final String poolPrefix;
    private final String poolName;
    private final WorkerFactory workerFactory;

    private final Counter queueFullStat;
    private final Counter workerStat;
    private final TrackedExecutor queueStats;
    private final QueueMetrics threadStats;

    private Set<RpcServerRequest> lastStalled;

    public RpcWorkerPool(
            String poolPrefix, String poolName, int numWorkerThreads, int queueSize, boolean useTimedFairQueue,
            WorkerFactory workerFactory, Metric queueCounters, Metric threadCounters) {

        this.queueStats = new TrackedExecutor(poolName, numWorkerThreads);
        this.threadStats = new QueueMetrics(poolName, queueSize);
        this.poolPrefix = poolPrefix;
        this.poolName = poolName;
        this.queueFullStat = queueCounters.counter("executor=" + poolName);
        this.workerStat = threadCounters.counter("executor=" + poolName);
        this.workerFactory = workerFactory;
        // The flag chooses grouping by RequestKey or by the priority in request headers; both
        // queues report into threadStats.
        if (useTimedFairQueue) {
             this.queue = new TimedRequestQueue(queueSize, threadStats);
        } else {
             this.queue = new PriorityRequestQueue(new PriorityConfig(), queueSize, threadStats);
        }
        this.threads = new ArrayList<>();
        this.workers = new ArrayList<>();
        // Threads are only created here and none runs until start(), although registration with
        // the stall detector happens right away.
        for (int i = 0; i < numWorkerThreads; i++) {
            String threadName = threadName(poolName, i);
            startThread(threadName);
        }
        StalledThreadDetector.register(poolName, this);
    }

    private void startThread(String threadName) {
        // Every worker gets the same queue, so any free thread can take any request.
        RequestWorker worker =
          workerFactory.createWorker(queue, queueStats, workerStat);
        workers.add(worker);
        Thread tworker = new Thread(worker, threadName);
        // Exceptions escaping a worker's run are passed to the fatal error handler.
        tworker.setUncaughtExceptionHandler(FatalErrorHandler.getHandler());
        threads.add(tworker);
    }
    private String threadName(
            String poolName, int threadIdx) {
        return poolPrefix + "-" + poolName + "-" + threadIdx;
    }

    @Override
    public void enqueue(RpcServerRequest request) {
        // Processing is started and the pool name set before offering, so a rejected request is
        // still tagged with this pool when it gets its error.
        request.startProcessing();
        request.setPoolName(poolName);
        if (!queue.offer(request)) {
            // On a full queue the request is counted, answered with QUEUE_FULL so the client may
            // retry, and finished here because no worker will see it.
            request.markRejected();
            queueFullStat.increment();
            request.sendError(RPC.ErrorType.QUEUE_FULL, RPC.POSIXErrno.POSIX_ERROR_NONE,
                    "RPC queue full (" + poolName + "), retry later");
            request.finishProcessing();
        }
    }

    @Override
    public void start() {
        for (Thread t : threads) {
            // Threads already running are skipped.
            if (!t.isAlive()) {
                t.start();
            }
        }
    }

    @Override
    @SneakyThrows
    public void shutdown() {
        // Each thread is interrupted and joined in turn, so metrics are removed only after every
        // worker has stopped; SneakyThrows lets an InterruptedException from join escape
        // undeclared.
        for (Thread t : threads) {
            t.interrupt();
            t.join();
        }
        queueStats.removeMetrics();
        threadStats.resetMetrics();
        StalledThreadDetector.unregister(poolName, this);
    }

    @Override
    public PoolStats getPoolStats() {
        PoolStats ps = threadStats.snapshot(queue.flowSizes());
        ps.shardNames = queue.toString();
        return ps;
    }

    @Override
    public RequestStats getRequestStats() {
        return queueStats.snapshot();
    }

    @Override
    public int checkStalls(long interval) {
        // With detection off, 0 is returned and lastStalled is left as it was.
        if (!stallDetection.get()) {
            return 0;
        }
        // interval is in nanoseconds to match nanoTime; the log divides it by 1_000_000_000, so
        // 30_000_000_000 shows as 30 secs.
        long currentTime = System.nanoTime();
        Set<RpcServerRequest> stalled = null;
        int issueCount = 0;
        for (RequestWorker w : workers) {
            // A worker returns its current request only when it has run longer than interval at
            // currentTime, otherwise null.
            RpcServerRequest request = w.getTimedOutRequest(currentTime, interval);
            if (request != null) {
                issueCount++;
                if (stalled == null) {
                    stalled = new TreeSet<>();
                }
                stalled.add(request);
            }
        }
        // The stall counter rises by one per check that finds stalls, not per stalled request.
        if (issueCount > 0) {
            stalledThreads.increment();
            if (restartOnStall.get()) {
                FatalErrorHandler.handle(new Throwable("Rpc worker thread potentially deadlocked."));
            }
            // The warning is logged only when the stalled set differs from the last one logged, so
            // a request stuck across several checks yields one warning.
            if (lastStalled == null || !stalled.equals(lastStalled)) {
                StringBuilder sb = new StringBuilder();
                sb.append("Requests with long processing time:\n");
                for (RpcServerRequest request : stalled) {
                    sb.append(request.toString());
                }
                String attributes = CrashReport.buildDiagnostics("4.6 (b5586d07fc)");
                Logging.logMessage(Logging.LEVEL_WARN, this,
                                   "The execution of %d requests in pool %s (%d threads) took longer than %d secs. \n%s\n%s",
                                   issueCount, poolName, threads.size(), interval / 1_000_000_000L,
                                   sb.toString(), attributes);
                lastStalled = stalled;
            }
        } else if (lastStalled != null) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "The potential deadlock of %d operations in pool %s has resolved itself.",
                    lastStalled.size(), poolName);
            lastStalled = null;
        }
        return issueCount;
    }

}
