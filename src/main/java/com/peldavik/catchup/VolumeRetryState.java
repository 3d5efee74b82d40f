/*
 * Pairs a volume's tracked callback with the most recent retryable error, which
 * VolumesCatchUpTask.describe prints for volumes in progress; lastError starts null.
 */
package com.peldavik.catchup;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

final class VolumeRetryState {
  final Callback owner;
  RPC.RPCHeader.ErrorResponse lastError;

  VolumeRetryState(Callback owner) {
    this.owner = owner;
    this.lastError = null;
  }
}
