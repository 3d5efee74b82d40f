/*
 * Wraps a timer wheel and schedules two kinds of entry on it: delayed messages and lease-expiry
 * timers. Subclasses decide, through stageFor, which stage receives each entry when it fires.
 */
package com.peldavik.flease;

import com.google.protobuf.ByteString;
import com.peldavik.flease.message.Message2;
import com.peldavik.foundation.concurrent.TimerWheel;

abstract class TimerDispatcher
  {
  private final TimerWheel wheel;

  TimerDispatcher(TimerWheel wheel) {
    this.wheel = wheel;
    }

  abstract FleaseStage stageFor(Membership membership);
  
  void schedule(int after_ms, Message2 message) {
    // The message is marked first, and the assertion requires it to report as queued before it
    // goes on the wheel.
    message.markScheduled();
    assert message.isQueued() : message;
    wheel.schedule(after_ms, new DispatchTask(this, message));
    }

  void schedule(
  	  int after_ms,
  	  ByteString cellId,
  	  long trigger_ms,
  	  Lease lease,
  	  Membership owner)
  	{
  	wheel.schedule(
  	  after_ms,
  	  new LeaseTimerTask(
  	    this, owner, cellId, trigger_ms, lease));
  	}
  
  }
