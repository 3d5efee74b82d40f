/*
 * Admits RPCs in two stages: first through the request queue of the request's data service, then
 * through that service's queue for the request's device, and starts a request only when both
 * answer CAN_SEND. Per-service state lives in an LRU cache keyed by getServiceId, and each state
 * holds its own device-queue cache keyed by getService. complete and failRequest free the
 * request's place in both queues, drain the device queue, then drain the task queue so waiting
 * requests start as room opens. submit, complete and failRequest check for the maintenance thread,
 * and any SWITCH_TARGET answer raises UnsupportedOperationException.
 */
package com.peldavik.maintenance.rpc;

import com.peldavik.proto.RPC;
import com.peldavik.common.device.DeviceInfo;
import com.peldavik.common.ids.ServerContext;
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
 * A {@link ChunkSource} that limits the number of concurrent RPCs per data
 * service and per device. A request is first admitted by the queue of its
 * service and then by the queue of its device.
 * <p>
 * This limiter does not support switching target servers and will throw an
 * exception if this is requested.
 */
public class DeviceRequestLimiter implements ChunkSource {

    static final IntegerConstant INITIAL_LIMIT =
        new IntegerConstant("task.device.initialRequestLimit", 1);

    static final IntegerConstant MAX_HDD_LIMIT =
        new IntegerConstant("task.device.maxHddRequestLimit", 128);

    static final IntegerConstant MAX_SSD_LIMIT =
        new IntegerConstant("task.device.maxSsdRequestLimit", 1024);

    static final IntegerConstant MAX_NVME_LIMIT =
        new IntegerConstant("task.device.maxNvmeRequestLimit", 4096);

    /**
     * Shared by every instance and handed to getOrCreate, which builds a device queue or a service
     * state the first time its key is seen.
     */
    static final Function deviceQueueFactory = new DeviceQueueFactory();
    static final Function taskStateFactory = new TaskStateFactory();

    /**
     * Returns 0, then 1, and so on; only read and incremented on the maintenance thread.
     */
    private long sequenceNumber;

    // Per-service queues together with their device queues. Only some of
    // these are memoized at any given point in time.
    final LruCache taskStates;

    public DeviceRequestLimiter() {
        // Capacity is read once here, so later changes to the constant do not resize the cache;
        // eviction skips entries that are not evictable, so it can hold more services than this.
        taskStates =
            new LruCache(RequestDispatcher.highWatermarkConstant.get());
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
        TaskLimiterState taskState = (TaskLimiterState) taskStates.getOrCreate(
            request.getServiceId(), taskStateFactory);

        // Only a request the task queue lets through reaches the device queue; any other
        // non-SWITCH_TARGET answer leaves it waiting in the task queue until drainTaskQueue moves
        // it on.
        AdmissionResult taskAdmission = taskState.taskQueue.admit(request);
        if (taskAdmission == AdmissionResult.CAN_SEND) {
            AdmissionResult deviceAdmission = ((RequestQueue)taskState.deviceQueues.getOrCreate(
                request.getService(), deviceQueueFactory)).admit(request);

            // A request held back here waits in the device queue until drainDeviceQueue hands it
            // out.
            if (deviceAdmission == AdmissionResult.CAN_SEND) {
                request.start();
            } else if (deviceAdmission == AdmissionResult.SWITCH_TARGET) {
                throw new UnsupportedOperationException(
                    "target switching is not supported by this limiter");
            }
        } else if (taskAdmission == AdmissionResult.SWITCH_TARGET) {
            throw new UnsupportedOperationException(
                "target switching is not supported by this limiter");
        }
    }

    @Override
    public void failRequest(
        AbstractRpcRequest request, RPC.ErrorType errorType) {
        MaintenanceTaskExecutor.checkMaintenanceThread();

        // Proceed with next request from device
        TaskLimiterState taskState = (TaskLimiterState) taskStates.get(request.getServiceId());
        RequestQueue deviceQueue = (RequestQueue) taskState.deviceQueues.get(request.getService());
        // The failure goes to the task queue below, whose boolean result says whether a different
        // target is wanted.
        deviceQueue.discard(request);
        drainDeviceQueue(taskState, deviceQueue);

        // True asks for another target, which this limiter cannot provide.
        if (taskState.taskQueue.failRequest(request, errorType)) {
            throw new UnsupportedOperationException(
                "target switching is not supported by this limiter");
        } else {
            // Proceed with next requests from the task queue
            drainTaskQueue(taskState);
        }
    }

    @Override
    public void complete(AbstractRpcRequest request) {
        MaintenanceTaskExecutor.checkMaintenanceThread();

        // Proceed with next request from device
        TaskLimiterState taskState = (TaskLimiterState) taskStates.get(request.getServiceId());
        RequestQueue deviceQueue = (RequestQueue) taskState.deviceQueues.get(request.getService());
        // The device queue is freed and drained first, so its waiting requests start before the
        // task queue pushes more requests into device queues.
        deviceQueue.remove(request);
        drainDeviceQueue(taskState, deviceQueue);

        // Proceed with next request from the task queue
        taskState.taskQueue.remove(request);
        drainTaskQueue(taskState);
    }

    private void drainDeviceQueue(
        TaskLimiterState taskState, RequestQueue deviceQueue) {
        // Drain loop iterates on the device queue
        while (true) {
            // Repeats until drainReady returns an empty batch, because removing a cancelled
            // request frees room that a fresh drainReady call can fill.
            Collection batch = deviceQueue.drainReady();
            for (AbstractRpcRequest request : (Collection<AbstractRpcRequest>) batch) {
                if (request.isCancelled()) {
                    // Request was cancelled, skip it
                    deviceQueue.remove(request);
                    // Also removed from the task queue so the cancelled request no longer holds a
                    // task-level slot.
                    taskState.taskQueue.remove(request);
                } else {
                    request.start();
                }
            }
            if (batch.isEmpty()) {
                break;
            }
        }
    }

    private void drainTaskQueue(TaskLimiterState taskState) {
        // Drain loop iterates on the task queue
        while (true) {
            // Each request the task queue releases is offered to its device queue; any that are
            // not CAN_SEND wait there for drainDeviceQueue.
            Collection batch = taskState.taskQueue.drainReady();
            for (AbstractRpcRequest request : (Collection<AbstractRpcRequest>) batch) {
                RequestQueue rq = (RequestQueue)taskState.deviceQueues.getOrCreate(
                    request.getService(), deviceQueueFactory);
                AdmissionResult rqAdmission = rq.admit(request);

                if (rqAdmission == AdmissionResult.CAN_SEND) {
                    // Cancellation is checked only after device admission, so a cancelled request
                    // is dropped from both queues it now occupies.
                    if (request.isCancelled()) {
                        // Request was cancelled, skip it
                        rq.remove(request);
                        taskState.taskQueue.remove(request);
                    } else {
                        request.start();
                    }
                } else if (rqAdmission == AdmissionResult.SWITCH_TARGET) {
                    throw new UnsupportedOperationException(
                        "target switching is not supported by this limiter");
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
        // snapshot copies the entries under the cache lock, in access order from the least
        // recently used; each service's rows carry a service label and are followed by its device
        // rows prefixed with " - ".
        for (Map.Entry serviceEntry : (Collection<Map.Entry>) taskStates.snapshot()) {
            // First display the request queue for the service ...
            for (List taskRow : (List<List>) ((TaskLimiterState) serviceEntry.getValue()).taskQueue.describe()) {
                List taskDescription = new ArrayList();
                taskDescription.add("data service (" + ((ServerContext)serviceEntry.getKey()).toString() + ")");
                taskDescription.addAll(taskRow);
                result.add(taskDescription);
            }
            // ... then all device queues of this service.
            for (Map.Entry deviceEntry : (Collection<Map.Entry>) ((TaskLimiterState) serviceEntry.getValue())
                .deviceQueues.snapshot()) {
                for (List deviceRow : (List<List>)
                         ((RequestQueue) deviceEntry.getValue()).describe()) {
                    List deviceDescription = new ArrayList();
                    deviceDescription.add(
                        " - data device (" + ((DeviceInfo)deviceEntry.getKey()).getDeviceKey() + ")");
                    deviceDescription.addAll(deviceRow);
                    result.add(deviceDescription);
                }
            }
        }
        return Collections.unmodifiableList(result);
    }

    @Override
    public String toString() {
        // LruCache.toString prints each key with the first line of its entry and tab-indents the
        // remaining lines.
        return taskStates.toString();
    }
}
