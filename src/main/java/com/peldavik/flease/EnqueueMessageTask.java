package com.peldavik.flease;

/** Delivers one message to its stage on the flease thread. */
class EnqueueMessageTask
  extends FleaseTask
  {
  final FleaseMessage message;

  /**
   * The owner is the thread whose stages receive the message.
   */
  EnqueueMessageTask(FleaseThread owner, FleaseMessage message) {
    super(owner);
    this.message = message;
    }

  @Override
  public void run() {
    message.deliver(owner);
    }
  }
