package com.peldavik.copy;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.http.BufferedResponse;
import com.peldavik.proto.RPC;

/**
 * Adapts the raw result of an S3 bucket listing request into the parsed {@link ListingPage}, which
 * is passed on to the wrapped callback.
 */
class ListingResponseCallback extends Callback {
  final Callback callback;

  ListingResponseCallback(Callback callback) {
    this.callback = callback;
  }

  public void handleResponse(BufferedResponse response) {
    try {
      // A listing that does not parse fails the wrapped callback with the parse error's response,
      // so callers see a single failure path.
      callback.onSuccess(S3BucketListingTask.parseListing(response.content));
    } catch (ErrorResponseException e) {
      callback.onFailure(e.getErrorResponse());
    }
  }

  public void handleError(RPC.RPCHeader.ErrorResponse error) {
    callback.onFailure(error);
  }

  @Override
  public void handle(Object result) {
    // Raw types: a result other than a BufferedResponse throws ClassCastException here.
    handleResponse((BufferedResponse) result);
  }

  @Override
  public void onError(Object error) {
    handleError((RPC.RPCHeader.ErrorResponse) error);
  }
}
