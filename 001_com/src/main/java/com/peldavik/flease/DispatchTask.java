package com.peldavik.flease;

import com.peldavik.flease.message.ProtocolMessage;
import com.peldavik.foundation.concurrent.Timer2;

/**
 * Delivers a delayed message when the wheel fires; a null stage drops it.
 */
class DispatchTask
  extends Timer2
  {
  final TimerDispatcher dispatcher;
  final ProtocolMessage message;
  
  DispatchTask(
      TimerDispatcher dispatcher,
      ProtocolMessage message)
    {
    this.dispatcher = dispatcher;
    this.message = message;
    }
  
  @Override
  public void fire(long now_ms) {
    FleaseStage stage = dispatcher.stageFor(message.getRecipient());
    if (stage == null) return;
    stage.deliverMessage(now_ms, message);
    }
  }
