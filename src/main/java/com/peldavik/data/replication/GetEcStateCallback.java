/*
 * Builds the reply to a getEcState operation. A ReplicaLocation result becomes a
 * GetEcStateResponse holding the location in proto form, marked frozen when the location is
 * primary. That response is wrapped in a StorageServiceResponse, which also carries a set-lock
 * response when a lock was supplied. Errors are forwarded as error replies, and both paths go
 * through the owning handler.
 */
package com.peldavik.data.replication;

import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.data.capability.OpenFileRef;
import com.peldavik.data.filelock.SetLock;
import com.peldavik.data.replication2.ReplicaLocation;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.proto.STORAGESERVICE.GetEcStateResponse;
import com.peldavik.proto.STORAGESERVICE.StorageServiceResponse;
import com.peldavik.rpc.RpcContext;

class GetEcStateCallback
        extends Callback {
    final SetLock lock;
    final RpcContext rpc;
    final OpenFileRef file;
    final BucketedTimer timer;
    final GetEcStateHandler owner;

    GetEcStateCallback(
            GetEcStateHandler owner,
            SetLock lock,
            RpcContext rpc,
            OpenFileRef file,
            BucketedTimer timer) {
        this.owner = owner;
        this.lock = lock;
        this.rpc = rpc;
        this.file = file;
        this.timer = timer;
    }

    public void replyEcState(ReplicaLocation value) {
        STORAGESERVICE.GetEcStateResponse.Builder resp =
                STORAGESERVICE.GetEcStateResponse.newBuilder()
                        .setEcState(value.location.toProtoBuilder());
        // Frozen is only ever set to true; for a non-primary location the field is left unset
        // rather than written as false.
        if(value.primary) {
            resp.setFrozen(true);
        }
        STORAGESERVICE.StorageServiceResponse.Builder result =
                STORAGESERVICE.StorageServiceResponse.newBuilder()
                        .setGetEcStateResponse(resp);
        // The lock is null when the handler came in through execute, so no set-lock response is
        // attached.
        if(lock != null) {
            result.setSetLockResponse(lock.getLease().toSetLockResponse());
        }
        owner.sendResponse(rpc, result.build(), null, file, timer);
    }

    public void replyError(RPC.RPCHeader.ErrorResponse err) {
        owner.sendError(rpc, err, file, timer);
    }

    @Override
    public void handle(Object replicaLocation) {
        // The cast throws ClassCastException if the operation completes with anything other than a
        // ReplicaLocation.
        replyEcState((ReplicaLocation) replicaLocation);
    }

    @Override
    public void onError(Object err) {
        replyError((RPC.RPCHeader.ErrorResponse) err);
    }
}
