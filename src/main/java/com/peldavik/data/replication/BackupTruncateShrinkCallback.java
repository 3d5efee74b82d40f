/*
 * Converts the result of a truncate shrink into the backup RPC reply, passing it to the handler's
 * complete on success or passing the error response to its fail.
 */
package com.peldavik.data.replication;

import com.peldavik.data.capability.OpenFileRef;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.proto.GlobalTypes.OSDWriteResponse;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION.BackupTruncateShrinkResponse;
import com.peldavik.rpc.RpcContext;

class BackupTruncateShrinkCallback extends Callback<OSDWriteResponse, ErrorResponse> {

  final RpcContext rpc;
  final OpenFileRef file;
  final BucketedTimer timer;
  final BackupTruncateShrinkHandler handler;

  BackupTruncateShrinkCallback(BackupTruncateShrinkHandler handler,
                               RpcContext rpc, OpenFileRef file, BucketedTimer timer) {
    this.handler = handler;
    this.rpc = rpc;
    this.file = file;
    this.timer = timer;
  }

  @Override
  public void handle(OSDWriteResponse response) {
    BackupTruncateShrinkResponse.Builder bi = BackupTruncateShrinkResponse.newBuilder();
    // A null write response still counts as success: the reply is built without a file size
    // update, so that field stays unset and no failure is raised.
    if (response != null) {
      bi.setFileSizeUpdate(response);
    }
    handler.complete(rpc,
        bi.build(),
        null,
        file,
        timer);
  }

  @Override
  public void onError(ErrorResponse response) {
    handler.fail(rpc, response, file, timer);
  }
}
