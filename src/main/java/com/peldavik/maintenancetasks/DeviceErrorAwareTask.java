/*
 * Base for maintenance RPCs aimed at a single device: it passes the device, not a volume, to
 * AbstractRpcRequest and swaps in retry options built from the inherited retryableErrors.
 * DEVICE_IO_ERROR and DEVICE_FULL are removed from that set, so a task hitting them is not
 * retried, while the other retryable errors are retried without limit. Subclasses supply send and
 * may narrow the options further.
 */
package com.peldavik.maintenancetasks;

import com.google.common.collect.Sets;
import com.google.protobuf.Message;
import com.peldavik.common.device.DeviceInfo;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.maintenance.MaintenanceTaskExecutor;
import com.peldavik.maintenance.rpc.AbstractRpcRequest;
import com.peldavik.maintenance.rpc.LocalStorageTarget;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.RetryOptions;
import com.peldavik.rpc.RetryOptions.RetryBehavior;

import java.util.EnumSet;
import java.util.Set;

abstract class DeviceErrorAwareTask extends AbstractRpcRequest {

    DeviceErrorAwareTask(String taskRunId,
            final long taskId,
            int taskPriority,
            DeviceInfo targetDevice,
            String shardId,
            MaintenanceTaskExecutor executor,
            ResponseCallback responseCallback,
            Message responsePrototype,
            LocalStorageTarget runningAtRegistry,
            final TrackedOperation tracker) {
        // Volume id is null and the device is set, so every subclass is routed by device.
        super(taskRunId, taskId, taskPriority, null, targetDevice,
                shardId, executor,
                responseCallback, responsePrototype, runningAtRegistry, tracker);
    }

    @Override
    protected RetryOptions getRetryOptions() {
        return deviceTaskRetryOptions;
    }

    /**
     * Guava's Sets.difference yields an unmodifiable view; for example, if retryableErrors holds
     * DEVICE_IO_ERROR, DEVICE_FULL and one other error, this set holds only that other error.
     */
    protected final static Set<RPC.ErrorType> deviceTaskRetryableErrors = Sets.difference(retryableErrors,
            EnumSet.of(RPC.ErrorType.DEVICE_IO_ERROR,
                    RPC.ErrorType.DEVICE_FULL));

    static {
        // Runs only with assertions enabled; confirms both removed errors are in retryableErrors,
        // so the difference has an effect, and that neither is in overloadErrors.
        assert retryableErrors.contains(RPC.ErrorType.DEVICE_IO_ERROR);
        assert !overloadErrors.contains(RPC.ErrorType.DEVICE_IO_ERROR);

        assert retryableErrors.contains(RPC.ErrorType.DEVICE_FULL);
        assert !overloadErrors.contains(RPC.ErrorType.DEVICE_FULL);
    }

    /**
     * Static fields initialize in textual order, so deviceTaskRetryableErrors is already set when
     * these options are built.
     */
    private final static RetryOptions deviceTaskRetryOptions = new RetryOptions(deviceTaskRetryableErrors,
            null, null, RetryBehavior.INFINITELY);
}
