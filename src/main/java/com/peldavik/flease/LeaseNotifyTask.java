/*
 * Queued by enqueueSetting and run on the flease thread, it switches one cell active or inactive
 * through the acceptor stage, then reports success to the callback with a null result.
 */
package com.peldavik.flease;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.concurrent.Callback;

class LeaseNotifyTask
  extends FleaseTask
  {
  final ByteString cellId;
  final boolean active;
  final Callback callback;
  final FleaseThread owner;
  
  LeaseNotifyTask(
    FleaseThread owner,
    ByteString cellId,
    boolean active,
    Callback callback)
    {
    super(owner);
    this.owner = owner;
    this.cellId = cellId;
    this.active = active;
    this.callback = callback;
    }
  
  @Override
  public void run() {
    owner.acceptor.setCellActive(cellId, active);
    callback.onSuccess(null);
    }
  }
