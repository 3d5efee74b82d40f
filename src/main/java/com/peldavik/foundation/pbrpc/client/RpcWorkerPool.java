/*
 * Spreads client RPC traffic over a fixed number of RpcClient workers. All workers share the same
 * timeouts, connection limit and availability monitor; each gets the name threadName-i and a
 * pinning hook from the socket-worker CPU set. Each worker reports failures to a WorkerListener
 * for this pool. sendRequest picks a worker from the request's dispatch priority. start and
 * shutdown walk the workers in order, and the first worker's thread pool is returned as getLogger.
 */
package com.peldavik.foundation.pbrpc.client;

import com.peldavik.foundation.CpuPinningManager;
import com.peldavik.foundation.CpuSet;
import com.peldavik.foundation.SslContext;
import com.peldavik.foundation.concurrent.NamedThreadPool;
import com.peldavik.foundation.logging.Logging;

import java.io.IOException;

/**
 * {@link RpcWorkerPool} distributes requests over several RPC client workers.
 */
public class RpcWorkerPool implements RpcClientSpi {

    private final RpcClient[] workers;
    private final int workerCount;

    public RpcWorkerPool(
            SslContext sslContext, long connectTimeoutNanos,
            long requestTimeoutNanos, long idleTimeoutNanos,
            int connectionLimit, String threadName, AvailabilityMonitor availabilityMonitor, int rpcClientWorkerCount)
            throws IOException {
        workerCount = rpcClientWorkerCount;
        workers = new RpcClient[workerCount];
        CpuSet workerSet = CpuPinningManager.getInstance().getSocketWorkerCpus();

        Logging.logMessage(Logging.LEVEL_INFO, this, "Starting RPC client with %d workers",
                           rpcClientWorkerCount);
        for (int i = 0; i < workers.length; ++i) {
            workers[i] = new RpcClient(sslContext, connectTimeoutNanos,
                                       requestTimeoutNanos, idleTimeoutNanos,
                                       connectionLimit, threadName + "-" + i,
                                       workerSet.pinnedThreadHook(), availabilityMonitor);
            workers[i].setFailureListener(new WorkerListener(this));
        }
    }

    /**
     * The supplied request may be sent to a worker in a different thread.
     */
    @Override
    public void sendRequest(RpcClientRequest request) {
        // floorMod keeps the index in range for negative values: with 4 workers, priority 6 goes
        // to worker 2 and priority -1 to worker 3. Requests with equal priority always go to the
        // same worker.
        RpcClient worker = workers
                // the value is also used as a hash to pick the worker
                [Math.floorMod(request.getPriority(), workerCount)];

        worker.sendRequest(request);
    }

    @Override
    public NamedThreadPool getLogger() {
        return workers[0].getLogger();
    }

    @Override
    public void start() {
        // Each worker must finish starting before the next one starts.
        for (int i = 0; i < workers.length; i++) {
            workers[i].start();
            workers[i].waitForStartup();
        }
    }

    @Override
    public void shutdown() {
        // Workers stop one at a time, each waited for before the next is shut down.
        for (int i = 0; i < workers.length; i++) {
            workers[i].shutdown();
            workers[i].waitForShutdown();
        }
    }

    @Override
    public RpcClient[] getClients() {
        return workers;
    }
}
