/*
 * Completes a volume mode change: on success it stores the mode number in the shared
 * VolumeAccounting, publishes it to a per-volume metric and then completes the waiting RpcFuture;
 * on error it fails that future with the error response.
 */
package com.peldavik.metadata.volume;

import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.RpcFuture;
import com.peldavik.proto.MRCMANAGEMENT.VolumeMode;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.replication.log.LogSequenceNumber;

class VolumeModeCallback extends Callback {

    final MRCMANAGEMENT.VolumeMode mode;
    final RpcFuture callback;
    final VolumeAccounting store;

    VolumeModeCallback(VolumeAccounting store,
            MRCMANAGEMENT.VolumeMode mode,
            RpcFuture callback) {

        super();
        this.store = store;
        this.mode = mode;
        this.callback = callback;
    }

    /**
     * The log position is not used; store and metric are updated before onSuccess is called.
     */
    public void applyVolumeMode(LogSequenceNumber position) {
        store.volumeMode = mode.getNumber();
        VolumeAccounting.VOLUME_MODE_METRIC.set(
                "volume-uuid="
                + store.volumeId.toStringUtf8(), mode.getNumber());
        callback.onSuccess(null);
    }

    public void forwardError(RPC.RPCHeader.ErrorResponse error) {
        callback.fail(error);
    }

    /**
     * Casts the raw result, so anything but a LogSequenceNumber throws ClassCastException.
     */
    @Override
    public void handle(Object t) {
        applyVolumeMode((LogSequenceNumber) t);
    }

    @Override
    public void onError(Object f) {
        forwardError((RPC.RPCHeader.ErrorResponse) f);
    }
}
