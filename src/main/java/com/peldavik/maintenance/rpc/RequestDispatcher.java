package com.peldavik.maintenance.rpc;

import com.peldavik.proto.RPC;
import com.peldavik.client.MaintenanceJniClient;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.maintenance.MaintenanceTaskExecutor;
import com.peldavik.proto.RPC.ErrorType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Keeps a request limiter per target service and sends requests as soon as
 * their limiter admits them.
 */
public class RequestDispatcher implements ChunkSource {
    static final IntegerConstant initialLimitConstant = new IntegerConstant(
            "task.service.initialRequestLimit", 1);

    static final IntegerConstant maxJniLimitConstant = new IntegerConstant(
            "task.service.maxJniRequestLimit", MaintenanceJniClient.maxJniThreads.get());

    static final Function targetToLimiter = new TargetToLimiterFunction();

    static final IntegerConstant highWatermarkConstant = new IntegerConstant(
            "task.service.requestLimiter.highWatermark", 10);

    final LruCache limiterMap;
    private long sequence;

    public RequestDispatcher() {
        this.limiterMap = new LruCache(highWatermarkConstant.get());
    }

    /**
     * Provides a monotonically increasing sequence number to requests.
     */
    @Override
    public long nextSequence() {
        MaintenanceTaskExecutor.checkMaintenanceThread();

        return sequence++;
    }

    /**
     * Admits the request to the limiter of its target and starts it if the
     * limiter allows for it.
     */
    @Override
    public void submit(AbstractRpcRequest request) {
        // The loop repeats while the limiter answers SWITCH_TARGET. The request is expected to
        // change its target in isRetryable, so the next pass looks up a different limiter.
        MaintenanceTaskExecutor.checkMaintenanceThread();

        request.registerLimiter(this);

        AdmissionResult code;
        do {
            RequestQueue limiter = (RequestQueue) limiterMap.getOrCreate(request.getServiceId(), targetToLimiter);
            code = limiter.admit(request);
            if (code == AdmissionResult.CAN_SEND) {
                request.start();
            } else if (code == AdmissionResult.SWITCH_TARGET) {
                boolean handled = request.isRetryable(RPC.ErrorType.QUEUE_FULL);
                assert handled;
            }
        } while (code == AdmissionResult.SWITCH_TARGET);
    }

    /**
     * Reports a failed request to the limiter of its target. If the limiter
     * gives it back, it is admitted again like a new request.
     */
    @Override
    public void failRequest(AbstractRpcRequest request, RPC.ErrorType error) {
        MaintenanceTaskExecutor.checkMaintenanceThread();

        // The limiter reached through the request's current service id is looked up, and it must
        // already exist.
        RequestQueue failedLimiter = (RequestQueue) limiterMap.get(request.getServiceId());
        // A request the limiter gives back is admitted again, and both the new and the failed
        // limiter are drained so that freed slots get used.
        if (failedLimiter.failRequest(request, error)) {
            RequestQueue limiter;
            AdmissionResult code;
            do {
                limiter = (RequestQueue) limiterMap.getOrCreate(request.getServiceId(), targetToLimiter);
                code = limiter.admit(request);
                if (code == AdmissionResult.CAN_SEND) {
                    request.start();
                } else if (code == AdmissionResult.SWITCH_TARGET) {
                    boolean handled = request.isRetryable(RPC.ErrorType.QUEUE_FULL);
                    assert handled;
                }
            } while (code == AdmissionResult.SWITCH_TARGET);

            drainLimiter(limiter);
        }

        drainLimiter(failedLimiter);
    }

    @Override
    public void complete(AbstractRpcRequest completed) {
        MaintenanceTaskExecutor.checkMaintenanceThread();

        RequestQueue limiter = (RequestQueue) limiterMap.get(completed.getServiceId());

        limiter.remove(completed);
        drainLimiter(limiter);
    }

    /** Polls a limiter until all queued requests are admitted into its limit. */
    private void drainLimiter(RequestQueue limiter) {
        Collection<AbstractRpcRequest> batch;
        do {
            batch = limiter.drainReady();

            // Drop cancelled requests, start the others.
            for (AbstractRpcRequest request : batch) {
                if (request.isCancelled()) {
                    limiter.remove(request);
                } else {
                    request.start();
                }
            }
        } while (!batch.isEmpty());
    }

    /** Returns an unmodifiable list describing active request limiters. */
    @Override
    public List describe() {
        List description = new ArrayList<>();
        for (Map.Entry limiter : (Collection<Map.Entry>) limiterMap.snapshot()) {
            for (List line : (List<List>) ((RequestQueue) limiter.getValue()).describe()) {
                List fullLine = new ArrayList();
                fullLine.add("EC capable service (" + limiter.getKey().toString() + ")");
                fullLine.addAll(line);
                description.add(fullLine);
            }
        }

        return Collections.unmodifiableList(description);
    }

    @Override
    public String toString() {
        return limiterMap.toString();
    }
}
