/*
 * Completion handler for the asynchronous unregister-mirror RPC sent by VolumeMirror. It only
 * inspects the outcome and logs a failure, naming the local and remote volume.
 */
package com.peldavik.metadata.mirror;

import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;

class UnregisterCallback implements ResponseCallback {
    final VolumeMirror volumeMirror;

    UnregisterCallback(VolumeMirror volumeMirror) {
        this.volumeMirror = volumeMirror;
    }

    @Override
    public void handleResponse(RpcControl rpcControl) {
        try {
            // The response value is discarded; the call serves to raise a PBRPCException when the
            // RPC failed. The uuids are read from the mirror at that moment.
            rpcControl.getResponseObject();
        } catch (PBRPCException ex) {
            Logging.logMessage(
                    4,
                    this,
                    "Could not unregister volume %s as mirror of volume %s",
                    volumeMirror.volumeUuidBytes.toStringUtf8(),
                    volumeMirror.remoteVolumeUuid);
        }
    }
}
