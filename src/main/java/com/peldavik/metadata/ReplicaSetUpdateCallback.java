/*
 * Handles the registry's reply to a replica set update. It logs the outcome and completes the
 * caller's listener: with null on success, or with an error response built from the IO exception.
 * The volume uuid and replica set are kept only for the log messages.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.rpc.ErrorResponses;

import java.io.IOException;

class ReplicaSetUpdateCallback implements ResponseCallback {
    final ByteString volumeUuid;
    final ReplicaSet replicaSet;
    final Callback listener;
    final ReplicaSetUpdater updater;

    ReplicaSetUpdateCallback(ReplicaSetUpdater updater, ByteString volumeUuid, ReplicaSet replicaSet,
                             Callback listener) {
        this.updater = updater;
        this.volumeUuid = volumeUuid;
        this.replicaSet = replicaSet;
        this.listener = listener;
    }

    @Override
    public void handleResponse(RpcControl control) {
        try {
            // getResponse throws IOException when the call failed, and that is how failure is
            // detected here; the returned response itself is not used.
            control.getResponse();
            Logging.logMessage(Logging.LEVEL_INFO, this, "Updated replica set of volume %s to %s (version %d)",
                    volumeUuid.toStringUtf8(), replicaSet.getDeviceIds(), replicaSet.getVersion());
            listener.onSuccess(null);
        } catch (IOException e) {
            // The warning is logged under the updater rather than under this callback.
            Logging.logMessage(Logging.LEVEL_WARN, updater,
                    "Failed to update replica set of volume %s to %s (v:%d) in Registry: %s",
                    volumeUuid.toStringUtf8(), replicaSet.getDeviceIds(),
                    replicaSet.getVersion(), e);
            listener.onFailure(ErrorResponses.fromIOException(e));
        }
    }
}
