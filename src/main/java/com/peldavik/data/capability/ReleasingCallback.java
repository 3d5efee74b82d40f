package com.peldavik.data.capability;

import com.peldavik.foundation.concurrent.Callback;

/**
 * Releases a replication reference of a file once the operation holding it has finished, then
 * passes the outcome on.
 */
public class ReleasingCallback extends Callback<Object, Object> {
  private final ReplicationFileRef fileRef;
  private final Callback next;

  public ReleasingCallback(ReplicationFileRef fileRef, Callback next) {
    this.fileRef = fileRef;
    this.next = next;
  }

  /**
   * The reference is released before the outcome is passed on, so a callback that throws does not
   * keep it held.
   */
  @Override
  public void handle(Object result) {
    fileRef.close();
    next.onSuccess(result);
  }

  @Override
  public void onError(Object error) {
    fileRef.close();
    next.onFailure(error);
  }
}
