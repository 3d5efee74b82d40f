package com.peldavik.flease;

import com.google.protobuf.ByteString;
import com.peldavik.flease.acceptor.LearnListener;

/** Passes the leases learned by the acceptor of a stage on to that stage. */
class AcceptorEvents
  implements LearnListener
  {
  /**
   * The stage is looked up from the thread on each lease instead of being held, so an unregistered
   * stage is never reached.
   */
  final FleaseThread2 thread;
  final Membership local;

  AcceptorEvents(FleaseThread2 thread, Membership local) {
    this.thread = thread;
    this.local = local;
    }

  @Override
  public void onLearned(ByteString cellId, String holder, long timeoutMs) {
    // The stage may have been unregistered meanwhile; the learned lease is then dropped.
    FleaseStage stage = thread.getStage(local);
    if (stage != null) {
      stage.onLearned(cellId, holder, timeoutMs);
      }
    }
  }
