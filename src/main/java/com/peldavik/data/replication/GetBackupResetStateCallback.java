/*
 * Delivers a backup reset state from the storage layer back to the requester. The state is wrapped
 * in a BackupResetStateResponse and passed to the owning handler's complete, and errors go to its
 * fail. The rpc context, file reference and timer captured at construction are passed on
 * unchanged.
 */
package com.peldavik.data.replication;

import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICEREPLICATION;
import com.peldavik.data.capability.OpenFileRef;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION.BackupResetState;
import com.peldavik.proto.STORAGESERVICEREPLICATION.BackupResetStateResponse;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.rpc.RpcContext;

class GetBackupResetStateCallback extends Callback {
  final RpcContext rpcContext;
  final OpenFileRef fileReference;
  final BucketedTimer stats;

  final GetBackupResetStateHandler owner;

  GetBackupResetStateCallback(GetBackupResetStateHandler owner, RpcContext rpcContext, OpenFileRef fileReference, BucketedTimer stats) {
    this.owner = owner;
    this.rpcContext = rpcContext;
    this.fileReference = fileReference;
    this.stats = stats;
  }

  public void sendResponse(STORAGESERVICEREPLICATION.BackupResetState resetState) {
    // A generated protobuf builder throws NullPointerException when a message field is set to
    // null, so the storage layer must deliver a non-null state.
    final STORAGESERVICEREPLICATION.BackupResetStateResponse response = STORAGESERVICEREPLICATION.BackupResetStateResponse.newBuilder()
        .setBackupResetState(resetState).build();

    owner.complete(rpcContext, response, null, fileReference, stats);
  }

  public void sendErrorResponse(RPC.RPCHeader.ErrorResponse errorResponse) {
    owner.fail(rpcContext, errorResponse, fileReference, stats);
  }

  @Override
  public void handle(Object response) {
    // The result must be a BackupResetState, or the cast throws before any reply is built.
    sendResponse((STORAGESERVICEREPLICATION.BackupResetState) response);
  }

  @Override
  public void onError(Object error) {
    // Errors must be ErrorResponse instances or the cast fails.
    sendErrorResponse((RPC.RPCHeader.ErrorResponse) error);
  }
}
