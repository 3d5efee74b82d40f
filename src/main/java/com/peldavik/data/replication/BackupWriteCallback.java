/*
 * Receives the outcome of a plain backup write and turns it into a reply for the waiting RPC. A
 * successful WriteResult becomes a BackupWriteResponse carrying the write response and the object
 * version, and an error is passed on unchanged. The owning handler's complete or fail gets the rpc
 * context, file reference and timer captured at construction, so the callback stays tied to the
 * request it was created for.
 */
package com.peldavik.data.replication;

import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICEREPLICATION;
import com.peldavik.data.capability.OpenFileRef;
import com.peldavik.data.buffer.WriteResult;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION.BackupWriteResponse;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.rpc.RpcContext;

class BackupWriteCallback extends Callback {
  final RpcContext rpcContext;
  final OpenFileRef fileReference;
  final BucketedTimer stats;

  final BackupWriteHandler owner;

  BackupWriteCallback(BackupWriteHandler owner, RpcContext rpcContext, OpenFileRef fileReference, BucketedTimer stats) {
    this.owner = owner;
    this.rpcContext = rpcContext;
    this.fileReference = fileReference;
    this.stats = stats;
  }

  public void sendWriteResponse(WriteResult response) {
    // Both the write response and the resulting object version are copied from the WriteResult;
    // the truncate variant of this callback sets only the write response.
    final STORAGESERVICEREPLICATION.BackupWriteResponse reply = STORAGESERVICEREPLICATION.BackupWriteResponse.newBuilder()
        .setWriteResponse(response.getResponse()).setObjectVersion(response.getObjectVersion()).build();

    owner.complete(rpcContext, reply, null, fileReference, stats);
  }

  public void sendErrorResponse(RPC.RPCHeader.ErrorResponse errorResponse) {
    owner.fail(rpcContext, errorResponse, fileReference, stats);
  }

  @Override
  public void handle(Object response) {
    // The storage layer delivers an untyped result, which must be a WriteResult or this cast
    // throws ClassCastException.
    sendWriteResponse((WriteResult) response);
  }

  @Override
  public void onError(Object error) {
    // Errors must arrive as ErrorResponse; any other type fails the cast before fail is reached.
    sendErrorResponse((RPC.RPCHeader.ErrorResponse) error);
  }

}
