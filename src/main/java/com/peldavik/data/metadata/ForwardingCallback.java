/*
 * Adapts a Callback: a WriteResult success is reduced to its response before reaching the
 * delegate, and an ErrorResponse failure is passed on as is.
 */
package com.peldavik.data.metadata;

import com.peldavik.data.buffer.WriteResult;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC;

class ForwardingCallback extends Callback {
  final Callback delegate;
  final StorageStage owner;

  ForwardingCallback(
      StorageStage owner, Callback callback) {
    this.owner = owner;
    this.delegate = callback;
  }

  public void onCompleted(WriteResult providedBuffer) {
    delegate.onSuccess(providedBuffer.getResponse());
  }

  public void onErrorResponse(RPC.RPCHeader.ErrorResponse result) {
    delegate.onFailure(result);
  }

  @Override
  public void handle(Object value) {
    // handle and onError cast their untyped argument, so callers must pass a WriteResult or an
    // ErrorResponse respectively.
    onCompleted((WriteResult) value);
  }

  @Override
  public void onError(Object value) {
    onErrorResponse((RPC.RPCHeader.ErrorResponse) value);
  }
}
