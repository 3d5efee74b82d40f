/*
 * Receives the file that checkFileState read again after a failed segment and places it once more.
 * The new attempt reports to the same task, so a file that keeps failing is read and placed again
 * until it succeeds or an error occurs.
 */
package com.peldavik.placement;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.VolumeRef;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/** Receives the file read again and enforces its placement once more. */
class PlacementStartCallback extends Callback  {

  final EnforcePlacementTask task;

  PlacementStartCallback(EnforcePlacementTask task) {
    this.task = task;
  }

  public void startPlacement(VolumeRef file) {
    // Reuses startFilePlacement, which creates a new enforcer and a new file state.
    task.startFilePlacement(file);
  }

  public void reportError(RPC.RPCHeader.ErrorResponse errorResponse) {
    // A failed read ends or abandons the whole task.
    task.handleError(errorResponse);
  }

  @Override
  public void handle(Object result) {
    startPlacement((VolumeRef) result);
  }

  @Override
  public void onError(Object errorResponse) {
    reportError((RPC.RPCHeader.ErrorResponse) errorResponse);
  }
}
