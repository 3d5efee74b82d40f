/*
 * Adapts a Void/ErrorResponse callback to the owning EntryApplyTask's result. Success is reported
 * as ApplyResult.OK. An error is logged at WARN with the device, the database id and the entry
 * description, and is then passed on unchanged.
 */
package com.peldavik.replication.state;

import com.peldavik.proto.RPC;
import com.peldavik.db.log.ApplyResult;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.ErrorResponses;

/**
 * Reports the result of applying a log entry during state fetching to the
 * owning task.
 */
class LogApplyCallback extends Callback<Void, RPC.RPCHeader.ErrorResponse> {

    final EntryApplyTask task;

    LogApplyCallback(EntryApplyTask task) {
        this.task = task;
    }

    @Override
    public void handle(Void response) {
        // The response carries no data, so every successful apply maps to OK.
        task.result.onSuccess(ApplyResult.OK);
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse error) {
        Logging.logMessage(Logging.LEVEL_WARN, this, "(d:%s) database %s error when applying "
                           + "log entry while state fetching %s: %s",
                           task.processor.deviceId,
                           task.entry.getDatabaseId(),
                           task.entry.describe(),
                           ErrorResponses.describe(error));
        task.result.onFailure(error);
    }
}
