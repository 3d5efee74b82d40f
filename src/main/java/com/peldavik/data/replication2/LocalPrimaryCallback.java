/*
 * Feeds the local primary's result into EpochInitializer. On success it marks the local side
 * ready; an error is logged, recorded as a failure with no target, and then also marks the local
 * side ready.
 */
package com.peldavik.data.replication2;

import com.google.protobuf.TextFormat;
import com.peldavik.data.ResponseSink;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class LocalPrimaryCallback extends ResponseSink {

    final String fileName;

    final EpochInitializer owner;

    LocalPrimaryCallback(EpochInitializer owner, String fileName) {
        this.owner = owner;
        this.fileName = fileName;
    }

    public void onSuccess(Void success, ExecutionPolicy policy) {
        owner.onLocalReady(policy);
    }

    @Override
    public void deliverError(ErrorResponse error, ExecutionPolicy policy) {
        Logging.logMessage(Logging.LEVEL_WARN, this,
                "(f:%s) Local primary could not establish authoritative"
                        + " state: %s",
                fileName, TextFormat.shortDebugString(error));

        // The error is recorded before onLocalReady, so a completeInit triggered by that call
        // already sees it.
        owner.recordFailure(null, error);
        owner.onLocalReady(policy);
    }

    @Override
    public void deliver(Object o, ExecutionPolicy policy) {
        onSuccess((Void) o, policy);
    }
}
