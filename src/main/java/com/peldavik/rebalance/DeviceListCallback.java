/*
 * Continues a rebalance task's start once the device list has loaded. On success it runs the
 * rebalance; on failure it logs a warning, marks the task canceled and abandons it through the
 * completion callback it was given.
 */
package com.peldavik.rebalance;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.maintenance.TaskCallback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/**
 * Handles the result of loading the device list before the rebalance starts.
 */
class DeviceListCallback extends Callback {
    final RebalanceTask task;
    final TaskCallback completion;

    DeviceListCallback(RebalanceTask s, TaskCallback completion) {
        this.task = s;
        this.completion = completion;
    }

    public void onDevicesLoaded(Void v) {
        task.runRebalance();
    }

    public void onDevicesLoadFailed(RPC.RPCHeader.ErrorResponse e) {
        Logging.logMessage(Logging.LEVEL_WARN, this,
            "Device status list could not be retrieved from the registry service because %s / %s",
            e.getErrorMessage(), e.getErrorType());
        // Canceling before abandoning makes later finish calls do nothing and makes submitFile
        // skip every file.
        task.setState(TaskState.CANCELED);
        completion.abandon("Abandoned because of the unrecoverable registry service error "
                + e.getErrorMessage() + " / " + e.getErrorType());
    }
    @Override
    public void handle(Object v)
    {
        onDevicesLoaded((Void) v);
    }
    @Override
    public void onError(Object e)
    {
        onDevicesLoadFailed((RPC.RPCHeader.ErrorResponse) e);
    }
}
