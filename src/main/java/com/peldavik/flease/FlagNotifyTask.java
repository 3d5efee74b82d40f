/*
 * Queued by enqueueToggle and run on the flease thread, it sets the stage's acceptors-paused flag
 * and then reports success to the callback with a null result.
 */
package com.peldavik.flease;

import com.peldavik.foundation.concurrent.Callback;

class FlagNotifyTask
  extends FleaseTask
  {
  final boolean paused;
  final Callback callback;
  final FleaseThread owner;

  FlagNotifyTask(FleaseThread owner, boolean paused, Callback callback) {
    super(owner);
    this.owner = owner;
    this.paused = paused;
    this.callback = callback;
    }
  
  @Override
  public void run() {
    owner.acceptor.setAcceptorsPaused(paused);
    callback.onSuccess(null);
    }
  }
