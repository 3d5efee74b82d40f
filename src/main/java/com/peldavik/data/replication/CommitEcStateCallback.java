/*
 * Turns the outcome of a commitEcState operation into an RPC reply. A success value becomes a
 * StorageServiceResponse carrying the file size update, plus an unlock response when a lock state
 * was supplied. An error becomes an error reply. Both replies go through the owning handler with
 * the same rpc context, open file and timer.
 */
package com.peldavik.data.replication;

import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.data.capability.OpenFileRef;
import com.peldavik.data.filelock.LockState;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.proto.GlobalTypes.OSDWriteResponse;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.proto.STORAGESERVICE.StorageServiceResponse;
import com.peldavik.proto.STORAGESERVICE.StorageServiceResponse.Builder;
import com.peldavik.rpc.RpcContext;

class CommitEcStateCallback extends Callback {
    final LockState lock;
    final RpcContext rpc;
    final OpenFileRef file;
    final BucketedTimer timer;
    final CommitEcStateHandler owner;

    CommitEcStateCallback(
            CommitEcStateHandler owner,
            LockState lock,
            RpcContext rpc,
            OpenFileRef file,
            BucketedTimer timer) {
        this.owner = owner;
        this.lock = lock;
        this.rpc = rpc;
        this.file = file;
        this.timer = timer;
    }

    public void replyFileSizeUpdate(GlobalTypes.OSDWriteResponse value) {
        STORAGESERVICE.StorageServiceResponse.Builder response =
                STORAGESERVICE.StorageServiceResponse.newBuilder()
                        .setFileSizeUpdate(value);
        // The lock is null when the handler entered through execute rather than executeWithUnlock;
        // the reply then carries only the file size update.
        if(lock != null) {
            response.setUnlockResponse(lock.getLease().toUnlockResponse());
        }
        owner.sendResponse(rpc, response.build(), null, file, timer);
    }

    public void replyError(RPC.RPCHeader.ErrorResponse err) {
        owner.sendError(rpc, err, file, timer);
    }

    @Override
    public void handle(Object value) {
        // The cast throws ClassCastException if the operation completes with anything other than
        // an OSDWriteResponse.
        replyFileSizeUpdate((GlobalTypes.OSDWriteResponse) value);
    }

    @Override
    public void onError(Object err) {
        // The same holds for errors, which must be ErrorResponse instances.
        replyError((RPC.RPCHeader.ErrorResponse) err);
    }
}
