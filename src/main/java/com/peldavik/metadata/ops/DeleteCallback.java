/*
 * Turns the result of a remote delete request into a call on the delegate callback: an accepted
 * response or a not-found error counts as success, and anything else as failure.
 */
package com.peldavik.metadata.ops;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.http.BufferedResponse;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class DeleteCallback extends Callback<BufferedResponse, RPC.RPCHeader.ErrorResponse> {

  final RemoteFileDeleter owner;
  final Callback delegate;

  DeleteCallback(RemoteFileDeleter owner, Callback delegate) {
    super();
    this.owner = owner;
    this.delegate = delegate;
  }

  @Override
  public void onError(RPC.RPCHeader.ErrorResponse errorResponse) {
    // A not-found error still reports success, so deleting a target that is already gone does not
    // fail the caller.
    if (errorResponse.getErrorType() == RPC.ErrorType.ENTITY_NOT_FOUND) {
      delegate.onSuccess(null);
    } else {
      delegate.onFailure(errorResponse);
    }
  }

  @Override
  public void handle(BufferedResponse httpResponse) {
    // Only status 202 counts as success; 200 or 204, for example, becomes an internal server error
    // that names both codes.
    if (httpResponse.status == 202) {
      delegate.onSuccess(null);
    } else {
      RPC.RPCHeader.ErrorResponse errorResponse = ErrorResponses.getErrorResponse(
          RPC.ErrorType.INTERNAL_SERVER_ERROR,
          "Expected status code %d but received %d during Azure blob delete",
          202, httpResponse.status);
      delegate.onFailure(errorResponse);
    }
  }
}
