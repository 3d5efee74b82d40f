/*
 * Adapts a raw response callback for file size validation. A success value is cast to
 * ValidateFileSizeResponse and only its file size goes to the delegate's onSuccess. An error is
 * cast to ErrorResponse and passed to onFailure unchanged. A value of another type throws
 * ClassCastException.
 */
package com.peldavik.client;

import com.peldavik.proto.JNI;
import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.JNI.ValidateFileSizeResponse;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class ValidateFileSizeCallback
  extends Callback {
  final JniFileOperations outer;
  final Callback delegate;

  ValidateFileSizeCallback(
      JniFileOperations outer,
      Callback delegate) {
    this.outer = outer;
    this.delegate = delegate;
  }

  public void handleResponse(JNI.ValidateFileSizeResponse response) {
    delegate.onSuccess(response.getFileSize());
  }

  public void handleError(RPC.RPCHeader.ErrorResponse error) {
    delegate.onFailure(error);
  }

  @Override
  public void handle(Object response) {
    handleResponse((JNI.ValidateFileSizeResponse) response);
  }

  @Override
  public void onError(Object error) {
    handleError((RPC.RPCHeader.ErrorResponse) error);
  }
}
