/*
 * Completes a backup write that carried a piggybacked truncate. The storage result, an
 * OSDWriteResponse, is wrapped in a BackupWriteResponse and handed to the owning handler's
 * complete, while errors go to its fail. Unlike the plain-write callback, no object version is set
 * on the reply. The rpc context, file reference and timer captured at construction are passed
 * through unchanged.
 */
package com.peldavik.data.replication;

import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICEREPLICATION;
import com.peldavik.data.capability.OpenFileRef;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.proto.GlobalTypes.OSDWriteResponse;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION.BackupWriteResponse;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.rpc.RpcContext;

class BackupWriteTruncateCallback extends Callback {
  final RpcContext rpcContext;
  final OpenFileRef fileReference;
  final BucketedTimer stats;

  final BackupWriteHandler owner;

  BackupWriteTruncateCallback(BackupWriteHandler owner, RpcContext rpcContext, OpenFileRef fileReference, BucketedTimer stats) {
    this.owner = owner;
    this.rpcContext = rpcContext;
    this.fileReference = fileReference;
    this.stats = stats;
  }

  public void sendWriteResponse(GlobalTypes.OSDWriteResponse response) {
    // a null write response is answered with an empty reply
    final STORAGESERVICEREPLICATION.BackupWriteResponse reply = response == null ? STORAGESERVICEREPLICATION.BackupWriteResponse
        .getDefaultInstance() : STORAGESERVICEREPLICATION.BackupWriteResponse.newBuilder().setWriteResponse(response).build();

    owner.complete(rpcContext, reply, null, fileReference, stats);
  }

  public void sendErrorResponse(RPC.RPCHeader.ErrorResponse errorResponse) {
    owner.fail(rpcContext, errorResponse, fileReference, stats);
  }

  @Override
  public void handle(Object response) {
    // The result must be an OSDWriteResponse or null; a null result passes the cast and reaches
    // the empty-reply branch of sendWriteResponse.
    sendWriteResponse((GlobalTypes.OSDWriteResponse) response);
  }

  @Override
  public void onError(Object error) {
    // Errors must be ErrorResponse instances, otherwise ClassCastException is thrown here before
    // fail runs.
    sendErrorResponse((RPC.RPCHeader.ErrorResponse) error);
  }
}
