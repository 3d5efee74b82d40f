/*
 * Completion for the stop RPC that StartTaskHandler sends when a task it started is gone or no
 * longer eligible. Success and failure both only decrement the pending-RPC gauge that was
 * incremented before the send.
 */
package com.peldavik.registry.database.maintenance;

import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskState;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class StartTaskCallback extends Callback {
    final StartTaskHandler handler;

    StartTaskCallback(StartTaskHandler handler) {
        this.handler = handler;
    }

    /** The stop request was answered; it is no longer pending. */
    public void onStateUpdate(MAINTENANCEDATAMODEL.TaskState response) {
        TaskScraper.pendingRpcsGauge.decrement();
    }

    /** The stop request failed; it is no longer pending. */
    public void onStopError(RPC.RPCHeader.ErrorResponse response) {
        TaskScraper.pendingRpcsGauge.decrement();
    }

    /**
     * The raw overrides cast the response and forward it, so a response of another type fails with
     * ClassCastException.
     */
    @Override
    public void handle(Object response) {
        onStateUpdate((MAINTENANCEDATAMODEL.TaskState) response);
    }

    @Override
    public void onError(Object response) {
        onStopError((RPC.RPCHeader.ErrorResponse) response);
    }
}
