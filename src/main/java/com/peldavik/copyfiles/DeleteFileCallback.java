/*
 * Adapts a file deletion's result for a callback that expects RPC error responses. A missing file
 * (ENOENT) counts as success, so deleting something already gone completes with null. Any other
 * IOException becomes an IO_ERROR response carrying the exception's message.
 */
package com.peldavik.copyfiles;

import com.peldavik.foundation.PosixErrorException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC.POSIXErrno;
import com.peldavik.proto.RPC.RPCHeader;

import java.io.IOException;

class DeleteFileCallback extends Callback {
  final MrcMetadataClient client;
  final Callback callback;

  DeleteFileCallback(MrcMetadataClient client, Callback callback) {
    this.client = client;
    this.callback = callback;
  }

  public void handleSuccess(Void v) {
    callback.onSuccess(v);
  }

  public void handleError(IOException e) {
    // Both the exception class and the errno must match; a PosixErrorException with any other
    // errno goes to the error branch.
    if (e instanceof PosixErrorException
        && ((PosixErrorException) e).getPosixError() == POSIXErrno.POSIX_ERROR_ENOENT) {
      callback.onSuccess(null);
    } else {
      callback.onFailure(
          RPCHeader.ErrorResponse.newBuilder()
              .setErrorType(RPC.ErrorType.IO_ERROR)
              .setErrorMessage(e.getMessage())
              .build());
    }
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
