/*
 * Routes timer-wheel entries to the owning thread's acceptor stage, whatever membership an entry
 * names, so every fired timer reaches that one stage.
 */
package com.peldavik.flease;

import com.peldavik.foundation.concurrent.TimerWheel;

class AcceptorTimerQueue
  extends TimerDispatcher
  {
  final FleaseThread owner;
  
  AcceptorTimerQueue(FleaseThread owner, TimerWheel wheel) {
    super(wheel);
    this.owner = owner;
    }
  
  @Override
  FleaseStage stageFor(Membership membership) {
    return owner.acceptor;
    }
  }
