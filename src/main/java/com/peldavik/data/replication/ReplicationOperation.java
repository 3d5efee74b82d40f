/*
 * Provides the common request path for replication operations on a storage device. handle checks
 * the request, counts it as in flight, starts a timer, looks up and checks the device, opens the
 * file through its lease manager and then calls the subclass's execute. A request should reach
 * complete or fail once, because each of them sends the reply, closes the file handle if any,
 * decrements the in-flight counter and stops the timer if any. Anything thrown during setup or
 * execute becomes an error reply through fail.
 */
package com.peldavik.data.replication;

import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.peldavik.data.StorageDevice;
import com.peldavik.data.capability.OpenFileRef;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.metrics.Counter;
import com.peldavik.metrics.GaugeMetric;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.rpc.RpcContext;

import java.util.Map;

abstract class ReplicationOperation<T extends Message> {
    /**
     * One gauge is shared by all subclasses; each subclass takes its own counter from it with an
     * op label.
     */
    protected static final GaugeMetric replicationOpsInFlight = new GaugeMetric(
            "/data/replication_operations_in_flight",
            Metrics.MetricDescription.Unit.NO_UNIT,
            "number of replication operations qualified by type currently in flight");

    /**
     * Lookups use a boxed long device id, so keys must be Long values to match.
     */
    private final Map devices;
    private final Counter throttle;

    protected ReplicationOperation(Map devices, Counter throttle) {
        this.devices = devices;
        this.throttle = throttle;
    }

    /**
     * Returning false makes handle throw before any counter or timer is touched.
     */
    protected abstract boolean validate(T message, ReusableBuffer content);

    /**
     * May return null; complete and fail then skip stopping a timer.
     */
    protected abstract BucketedTimer createTimer();

    protected abstract void execute(T request, ReusableBuffer content, RpcContext rpcContext, OpenFileRef fileHandle, StorageDevice device, BucketedTimer timer, Task task)
            throws ErrorResponseException;

    public void handle(T request, ReusableBuffer content, long deviceId, ByteString fileId, FILEDATAMODEL.OnDiskFormat format, FILEDATAMODEL.ReplicaSet replicaSet, RpcContext rpcContext, Task task)
            throws InvalidProtocolBufferException
    {
        ExecutionContext.logTraced("StorageServiceRepl:start");
        if (!validate(request, content)) {
            throw new InvalidProtocolBufferException("Mandatory arguments not set.");
        }
        OpenFileRef fileHandle = null;
        BucketedTimer timer = null;

        try {
            // The counter goes up first in the try block, so the unconditional decrement in fail
            // stays balanced when a later step throws.
            throttle.increment();
            timer = createTimer();
            StorageDevice device = getDevice(deviceId);
            // If device lookup or opening throws, fileHandle stays null and fail skips closing it.
            fileHandle = device.getLeaseManager().openFile(fileId, format, replicaSet, task.getContext());
            execute(request, content, rpcContext, fileHandle, device, timer, task);
        }
        catch (ErrorResponseException e) {
            fail(rpcContext, e.getErrorResponse(), fileHandle, timer);
        }
        catch (Throwable t) {
            // Unexpected throwables are logged and converted into an internal error reply.
            Logging.logError(Logging.LEVEL_ERROR, this, t);
            fail(rpcContext, ErrorResponses.fromInternalError(t), fileHandle, timer);
        }
    }

    protected void complete(RpcContext rpcContext, Message response, ReusableBuffer responseData, OpenFileRef fileHandle, BucketedTimer timer) {
        ExecutionContext.logTraced("StorageServiceRepl:done");

        try {
            // An exception while sending is logged and swallowed, so the handle, counter and timer
            // are still released afterwards.
            rpcContext.sendResponse(response, responseData != null ? Lists.newArrayList(responseData): null);
        } catch (Throwable t) {
            Logging.logError(Logging.LEVEL_ERROR, null, t);
        }

        if (fileHandle != null) {
            fileHandle.close();
        }
        throttle.decrement();
        if (timer != null) {
            timer.stop();
        }
    }

    protected void fail(RpcContext rpcContext, RPC.RPCHeader.ErrorResponse error, OpenFileRef fileHandle, BucketedTimer timer) {
        ExecutionContext.logTraced("StorageServiceRepl:failed");
        try {
            rpcContext.sendErrorResponse(error);
        } catch (Throwable t) {
            Logging.logError(Logging.LEVEL_ERROR, null, t);
        }
        if (fileHandle != null) {
            fileHandle.close();
        }
        throttle.decrement();
        if (timer != null) {
            timer.stop();
        }
    }

    private StorageDevice getDevice(long deviceId) throws ErrorResponseException {
        // A device id of 0 or less is rejected as an invalid argument before the map lookup.
        ErrorResponses.checkArgument(deviceId > 0,
                "Invalid request with missing/empty device id.");
        StorageDevice device = (StorageDevice) devices.get(deviceId);
        if (device == null) {
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "request for unknown storage device %d", deviceId);
            }
            throw new ErrorResponseException(RPC.ErrorType.UNKNOWN_RPC_TARGET,
                    "Requested device " + deviceId + " not registered with this service.");
        }

        // A non-null result from the device's access check aborts the request with that error.
        RPC.RPCHeader.ErrorResponse errorResponse = device.checkAccess();
        if (errorResponse != null) {
            throw new ErrorResponseException(errorResponse);
        }
        return device;
    }
}
