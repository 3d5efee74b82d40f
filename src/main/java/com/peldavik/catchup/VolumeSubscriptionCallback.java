package com.peldavik.catchup;

import com.peldavik.proto.RPC;
import com.peldavik.database.transaction.ErrorClassifier;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;

/**
 * Outcome of the catch up of one volume. A retryable error is kept as the volume's latest error
 * and the volume is synced again; success or any other error ends the volume's operation and
 * frees its slot for the next volume.
 */
class VolumeSubscriptionCallback extends Callback {
  final VolumesCatchUpTask owner;
  final String volume;
  final VolumeRetryState state;

  VolumeSubscriptionCallback(VolumesCatchUpTask owner, String volume, VolumeRetryState state) {
    this.owner = owner;
    this.volume = volume;
    this.state = state;
  }

  /**
   * The volume's own result is reported before its slot is handed to the next volume.
   */
  public void onSynced() {
    state.owner.onSuccess(null);
    owner.startNextVolume();
  }

  public void onSyncFailure(RPC.RPCHeader.ErrorResponse error) {
    // A retryable error resubscribes the same volume with the same state and keeps its slot. Only
    // the latest retryable error is kept.
    if (ErrorClassifier.isRetryable(error)) {
      state.lastError = error;
      Logging.logMessage(Logging.LEVEL_INFO, this, "Catch up of volume %s is retried after: %s / %s", volume,
          error.getErrorMessage(), error.getErrorType());
      owner.subscribeVolume(volume, state);
    } else {
      Logging.logMessage(Logging.LEVEL_WARN, this, "Catch up of volume %s failed: %s / %s", volume,
          error.getErrorMessage(), error.getErrorType());
      state.owner.onFailure(error);
      owner.startNextVolume();
    }
  }

  @Override
  public void handle(Object o) {
    onSynced();
  }

  @Override
  public void onError(Object o) {
    // An error object that isn't an ErrorResponse throws ClassCastException here.
    onSyncFailure((RPC.RPCHeader.ErrorResponse) o);
  }
}
