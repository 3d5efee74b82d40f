/*
 * Timer-wheel entry that delivers a delayed message when it fires. The dispatcher picks the stage
 * for the message's recipient, and if that lookup gives null the message is dropped without any
 * report.
 */
package com.peldavik.flease;

import com.peldavik.flease.message.Message2;
import com.peldavik.foundation.concurrent.Timer2;

class DispatchTask
  extends Timer2
  {
  final TimerDispatcher dispatcher;
  final Message2 message;
  
  DispatchTask(
      TimerDispatcher dispatcher,
      Message2 message)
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
