/*
 * Serves as the completion callback that startNextVolume hands to the long running operation
 * tracker for one volume. Either outcome removes that volume's entry, so describe stops listing
 * it.
 */
package com.peldavik.catchup;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/**
 * Only drops the volume from the in progress map; success and failure are treated the same.
 */
class VolumeDoneCallback extends Callback {
  /**
   * Holds the plain volume id, the same key startNextVolume used for volumesInProgress, not the
   * prefixed form given to the tracker.
   */
  final String volumeName;
  final VolumesCatchUpTask owner;

  VolumeDoneCallback(VolumesCatchUpTask volumesCatchUpTask, String volume) {
    this.owner = volumesCatchUpTask;
    this.volumeName = volume;
  }

  public void onComplete(Void result) {
    owner.volumesInProgress.remove(volumeName);
  }

  /**
   * The error response is not recorded anywhere; the entry is removed just as on success.
   */
  public void onVolumeFailure(RPC.RPCHeader.ErrorResponse response) {
    owner.volumesInProgress.remove(volumeName);
  }

  @Override
  public void handle(Object o) {
    onComplete((Void) o);
  }

  @Override
  public void onError(Object o) {
    onVolumeFailure((RPC.RPCHeader.ErrorResponse) o);
  }
}
