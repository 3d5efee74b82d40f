/*
 * Reports the end of a forced backup reset. Success carries no data, so the reply is always the
 * empty default ForceBackupResetResponse, and an error is forwarded to the owning handler's fail.
 * The rpc context, file reference and timer come from construction and are passed through
 * unchanged.
 */
package com.peldavik.data.replication;

import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICEREPLICATION;
import com.peldavik.data.capability.OpenFileRef;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION.ForceBackupResetResponse;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.rpc.RpcContext;

class ForceBackupResetCallback extends Callback {
  final RpcContext rpcContext;
  final OpenFileRef fileReference;
  final BucketedTimer stats;

  final ForceBackupResetHandler owner;

  ForceBackupResetCallback(ForceBackupResetHandler owner, RpcContext rpcContext, OpenFileRef fileReference, BucketedTimer stats) {
    this.owner = owner;
    this.rpcContext = rpcContext;
    this.fileReference = fileReference;
    this.stats = stats;
  }

  public void sendResponse(Void ignore) {
    owner.complete(rpcContext, STORAGESERVICEREPLICATION.ForceBackupResetResponse.getDefaultInstance(), null,
        fileReference, stats);
  }

  public void sendErrorResponse(RPC.RPCHeader.ErrorResponse errorResponse) {
    owner.fail(rpcContext, errorResponse, fileReference, stats);
  }

  @Override
  public void handle(Object response) {
    // The success value is cast to Void and then ignored, so only null can arrive here; any other
    // object throws ClassCastException.
    sendResponse((Void) response);
  }

  @Override
  public void onError(Object error) {
    // Errors must be ErrorResponse instances or the cast fails.
    sendErrorResponse((RPC.RPCHeader.ErrorResponse) error);
  }
}
