/*
 * Passes a success on unchanged and converts an IOException failure into an RPC error response
 * before forwarding it.
 */
package com.peldavik.copyfiles;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader;

import java.io.IOException;

class ErrorForwardingCallback extends Callback {
  final MrcMetadataClient client;
  final Callback callback;

  ErrorForwardingCallback(MrcMetadataClient client, Callback callback) {
    this.client = client;
    this.callback = callback;
  }

  public void handleError(IOException e) {
    // The exception is built only to reuse its conversion of the IOException into an error
    // response.
    RPCHeader.ErrorResponse error = new ErrorResponseException(e).getErrorResponse();
    // Forwarded through onError, so the wrapped callback's onError override receives the response
    // object.
    callback.onError(error);
  }

  public void handleSuccess(Void v) {
    callback.onSuccess(v);
  }

  @Override
  public void handle(Object result) {
    handleSuccess((Void) result);
  }

  @Override
  public void onError(Object error) {
    handleError((IOException) error);
  }
}
