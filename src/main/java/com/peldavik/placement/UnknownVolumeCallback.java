/*
 * Ends the orphaned file path once the chunk fetch dispatcher is done: success marks the file
 * unknown and reports it, and an error is passed on to the task's callback.
 */
package com.peldavik.placement;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/**
 * Marks the orphaned file as unknown once the chunk fetch dispatcher has
 * finished and reports the result.
 */
class UnknownVolumeCallback extends Callback {

  final PlacementListCallback listCallback;

  UnknownVolumeCallback(PlacementListCallback listCallback) {
    this.listCallback = listCallback;
  }

  public void markVolumeUnknown(Void response) {
    // Because the file is now unknown, applyFileState skips all counters, so the ORPHANED_FILE
    // status is not recorded as an event.
    listCallback.enforcer.taskState.setVolumeUnknown(true);
    listCallback.enforcer.callback.onSuccess(listCallback.enforcer.taskState);
  }

  public void reportError(RPC.RPCHeader.ErrorResponse error) {
    // Passed on as is; the enforcer's reported flag is neither checked nor set.
    listCallback.enforcer.callback.onFailure(error);
  }

  @Override
  public void handle(Object response) {
    markVolumeUnknown((Void) response);
  }

  @Override
  public void onError(Object errorResponse) {
    reportError((RPC.RPCHeader.ErrorResponse) errorResponse);
  }
}
