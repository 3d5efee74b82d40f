/*
 * Returns a file's truncate log to the requester. The entries delivered by the storage layer are
 * copied into a GetTruncateLogResponse and handed to the owning handler's complete, and errors go
 * to its fail. The rpc context, file reference and timer are passed through unchanged.
 */
package com.peldavik.data.replication;

import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICEREPLICATION;
import com.peldavik.data.capability.OpenFileRef;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION.GetTruncateLogResponse;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.rpc.RpcContext;

import java.util.List;

class GetTruncateLogCallback extends Callback {
  final RpcContext rpcContext;
  final OpenFileRef fileReference;
  final BucketedTimer stats;

  final GetTruncateLogHandler owner;

  GetTruncateLogCallback(GetTruncateLogHandler owner, RpcContext rpcContext, OpenFileRef fileReference, BucketedTimer stats) {
    this.owner = owner;
    this.rpcContext = rpcContext;
    this.fileReference = fileReference;
    this.stats = stats;
  }

  public void sendTruncateLog(List logEntries) {
    // An empty list gives a response with no entries. A generated builder's addAll throws
    // NullPointerException for a null list or a null element.
    final STORAGESERVICEREPLICATION.GetTruncateLogResponse reply = STORAGESERVICEREPLICATION.GetTruncateLogResponse.newBuilder()
        .addAllTruncateLog(logEntries).build();

    owner.complete(rpcContext, reply, null, fileReference, stats);
  }

  public void sendErrorResponse(RPC.RPCHeader.ErrorResponse errorResponse) {
    owner.fail(rpcContext, errorResponse, fileReference, stats);
  }

  @Override
  public void handle(Object response) {
    // This is a raw, unchecked cast: only the List type is checked here, not the type of its
    // elements.
    sendTruncateLog((List) response);
  }

  @Override
  public void onError(Object error) {
    // Errors must be ErrorResponse instances or the cast fails.
    sendErrorResponse((RPC.RPCHeader.ErrorResponse) error);
  }
}
