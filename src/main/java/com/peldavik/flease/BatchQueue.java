/*
 * Timer dispatcher used by the constructor that takes its own scheduler; like the other
 * dispatcher, it maps every membership to the owner's acceptor stage.
 */
package com.peldavik.flease;

import com.peldavik.foundation.concurrent.TimerWheel;

class BatchQueue
  extends TimerDispatcher
  {
  final FleaseThread owner;
  
  BatchQueue(
    FleaseThread owner,
    TimerWheel wheel)
    {
    super(wheel);
    this.owner = owner;
    }
  
  @Override
  FleaseStage stageFor(Membership membership) {
    return owner.acceptor;
    }  
  }
