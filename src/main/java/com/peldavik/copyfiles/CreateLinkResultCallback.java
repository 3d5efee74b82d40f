/*
 * Reports the outcome of the rename started by CreateLinkCallback to that parent's callback.
 */
package com.peldavik.copyfiles;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.rpc.ErrorResponses;

import java.io.IOException;

class CreateLinkResultCallback extends Callback {
  final CreateLinkCallback parent;

  CreateLinkResultCallback(CreateLinkCallback parent) {
    this.parent = parent;
  }

  /**
   * Success carries no value; the link only has to exist under the destination name.
   */
  public void handleSuccess(Void v) {
    parent.callback.onSuccess(null);
  }

  /**
   * The IOException from the rename is converted to an ErrorResponse, because the outer callback
   * receives errors in that form.
   */
  public void handleError(IOException e) {
    parent.callback.onFailure(ErrorResponses.fromIOException(e));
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
