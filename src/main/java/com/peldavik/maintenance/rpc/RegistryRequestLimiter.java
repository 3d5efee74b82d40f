/*
 * Admits every registry-service RPC through one RequestQueue built on a ConcurrentRequestLimiter,
 * with its initial and maximum limits read from configuration constants (1 and 16 by default).
 * submit starts a request at once when the queue answers CAN_SEND and otherwise leaves it queued;
 * complete and failRequest free its place and then drainQueue starts whatever the queue releases.
 * submit, complete, failRequest and nextSequence check for the maintenance thread, and a
 * SWITCH_TARGET answer or a failure that asks for another target raises
 * UnsupportedOperationException.
 */
package com.peldavik.maintenance.rpc;

import com.peldavik.proto.RPC;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.maintenance.MaintenanceTaskExecutor;
import com.peldavik.proto.RPC.ErrorType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A {@link ChunkSource} that limits the number of concurrent RPCs to the
 * registry service. All requests are admitted through a single
 * {@link RequestQueue}.
 */
public class RegistryRequestLimiter implements ChunkSource {

    private static final IntegerConstant INITIAL_LIMIT =
        new IntegerConstant("task.registry.initialRequestLimit", 1);

    private static final IntegerConstant MAX_LIMIT =
        new IntegerConstant("task.registry.maxRequestLimit", 16);

    private final RequestQueue queue;
    /**
     * Returns 0, then 1, and so on; touched only on the maintenance thread.
     */
    private long sequenceNumber;

    public RegistryRequestLimiter() {
        queue = new RequestQueue(new ConcurrentRequestLimiter(
            INITIAL_LIMIT.get(), MAX_LIMIT.get()));
    }

    @Override
    public long nextSequence() {
        MaintenanceTaskExecutor.checkMaintenanceThread();
        return sequenceNumber++;
    }

    @Override
    public void submit(AbstractRpcRequest request) {
        MaintenanceTaskExecutor.checkMaintenanceThread();
        request.registerLimiter(this);
        AdmissionResult taskAdmission = queue.admit(request);
        if (taskAdmission == AdmissionResult.CAN_SEND) {
            request.start();
        } else if (taskAdmission == AdmissionResult.SWITCH_TARGET) {
            throw new UnsupportedOperationException(
                "target switching is not supported by this limiter");
        }
    }

    @Override
    public void failRequest(
        AbstractRpcRequest request, RPC.ErrorType errorType) {
        MaintenanceTaskExecutor.checkMaintenanceThread();

        // True means the queue wants the request sent to another target, which this limiter cannot
        // do.
        if (queue.failRequest(request, errorType)) {
            throw new UnsupportedOperationException(
                "target switching is not supported by this limiter");
        } else {
            drainQueue();
        }
    }

    @Override
    public void complete(AbstractRpcRequest request) {
        MaintenanceTaskExecutor.checkMaintenanceThread();

        // Removing the finished request frees its slot before the drain, so a waiting request can
        // start at once.
        queue.remove(request);
        drainQueue();
    }

    private void drainQueue() {
        // Repeats until drainReady returns an empty batch, since removing a cancelled request
        // frees room that another drainReady call can fill.
        while (true) {
            Collection batch = queue.drainReady();
            for (AbstractRpcRequest request : (Collection<AbstractRpcRequest>) batch) {
                if (request.isCancelled()) {
                    // Request was cancelled, skip it
                    queue.remove(request);
                } else {
                    request.start();
                }
            }
            if (batch.isEmpty()) {
                break;
            }
        }
    }

    @Override
    public List describe() {
        List result = new ArrayList();
        for (List taskRow : (List<List>) queue.describe()) {
            List taskDescription = new ArrayList();
            // Each queue row is prefixed with this label, matching the service column
            // DeviceRequestLimiter.describe uses.
            taskDescription.add("registry service");
            taskDescription.addAll(taskRow);
            result.add(taskDescription);
        }
        return Collections.unmodifiableList(result);
    }

    @Override
    public String toString() {
        return queue.toString();
    }
}
