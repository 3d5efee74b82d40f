/*
 * Completes an S3 delete started by RemoteFileDeleter.deleteS3Object. It closes the tracked
 * operation that the deleter marked started, then hands the outcome to the caller's callback. An
 * error response is passed on as received.
 */
package com.peldavik.copy;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/**
 * Finishes the tracked delete on either outcome and passes the result on unchanged.
 */
class S3DeleteCallback extends Callback<Void, RPC.RPCHeader.ErrorResponse> {
  final TrackedOperation deleteOperation;
  final Callback<Void, RPC.RPCHeader.ErrorResponse> callback;
  final RemoteFileDeleter owner;

  S3DeleteCallback(RemoteFileDeleter owner, TrackedOperation deleteOperation, Callback<Void, RPC.RPCHeader.ErrorResponse> callback) {
    this.owner = owner;
    this.deleteOperation = deleteOperation;
    this.callback = callback;
  }

  @Override
  public void handle(Void result) {
    // The operation is stopped and finished before the caller is notified, so its tracker entry is
    // already closed when the caller continues.
    this.deleteOperation.markStopped();
    this.deleteOperation.finish();
    this.callback.onSuccess(null);
  }

  @Override
  public void onError(RPC.RPCHeader.ErrorResponse error) {
    // The error path closes the operation in the same order as success, so a failed delete never
    // leaves a started operation open.
    this.deleteOperation.markStopped();
    this.deleteOperation.finish();
    callback.onFailure(error);
  }
}
