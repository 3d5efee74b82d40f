/*
 * Forwards an RPC's success or failure to a delegate callback and then closes the replication file
 * reference, so the reference is released once per outcome.
 */
package com.peldavik.data.capability;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.NoOpCallback;
import com.peldavik.proto.RPC;

public class ClosingCallback extends Callback {
  private final ReplicationFileRef fileRef;
  private final Callback delegate;

  /**
   * Without a delegate, the response is discarded and only the reference is released.
   */
  public ClosingCallback(ReplicationFileRef fileRef) {
    this(fileRef, NoOpCallback.instance());
  }

  public ClosingCallback(ReplicationFileRef fileRef, Callback delegate) {
    this.fileRef = fileRef;
    this.delegate = delegate;
  }

  @Override
  public void handle(Object response) {
    // The finally block closes the reference even if the delegate throws; the exception still
    // propagates.
    try {
      delegate.onSuccess(response);
    } finally {
      fileRef.close();
    }
  }

  public void delegateError(RPC.RPCHeader.ErrorResponse errorResponse) {
    try {
      delegate.onFailure(errorResponse);
    } finally {
      fileRef.close();
    }
  }

  @Override
  public void onError(Object errorResponse) {
    delegateError((RPC.RPCHeader.ErrorResponse)errorResponse);
  }
}
