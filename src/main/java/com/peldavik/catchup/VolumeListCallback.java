/*
 * Receives the volume ids for the target device and starts VolumesCatchUpTask's worker slots.
 * handleVolumes stores the list and records its size as the volume count only when no metrics were
 * collected. It then sets inProgressCount to maxInProgress and calls startNextVolume that many
 * times, each call either taking the next volume or giving its slot back. Retryable errors abandon
 * the task; others finish it with "message / type".
 */
package com.peldavik.catchup;

import com.peldavik.proto.RPC;
import com.peldavik.database.transaction.ErrorClassifier;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.f.volumeprogress.TaskVolumeProgressRecorder;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

import java.util.List;

class VolumeListCallback extends Callback {
  final VolumesCatchUpTask owner;

  VolumeListCallback(VolumesCatchUpTask volumesCatchUpTask) {
    this.owner = volumesCatchUpTask;
  }

  public void handleVolumes(List strings) {

    owner.pendingVolumes = strings;
    if (!((TaskVolumeProgressRecorder) owner.task.getProgressTracker())
        .getCollectedMetrics()
        .hasCollectedMetrics()) {
      ((TaskVolumeProgressRecorder) owner.task.getProgressTracker())
          .getCollectedMetrics()
          .setVolumeCount(owner.pendingVolumes.size());
    }
    // Example: with maxInProgress 4 and two volumes, two calls start volumes and the other two
    // lower the count to 2 and return. An empty list lowers it to zero, and the fourth call
    // finishes the task.
    owner.inProgressCount = owner.maxInProgress;
    for (int i = 0; i < owner.maxInProgress; i++) {
      owner.startNextVolume();
    }
  }

  public void handleError(RPC.RPCHeader.ErrorResponse failure) {
    if (ErrorClassifier.isRetryable(failure)) {
      owner.taskCallback.abandon(
          "Abandoned because of the unrecoverable error "
              + failure.getErrorMessage()
              + " / "
              + failure.getErrorType());
    } else {
      owner.taskCallback.finish(failure.getErrorMessage() + " / " + failure.getErrorType());
    }
  }

  @Override
  public void handle(Object o) {
    handleVolumes((List) o);
  }

  @Override
  public void onError(Object o) {
    handleError((RPC.RPCHeader.ErrorResponse) o);
  }
}
