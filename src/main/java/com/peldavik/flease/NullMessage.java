package com.peldavik.flease;

/** The empty message: delivered to nobody, it only wakes the flease thread. */
class NullMessage
  extends FleaseMessage
  {
  /**
   * Nothing to do here; the delivery itself is what wakes the thread.
   */
  @Override
  protected void handle(FleaseStage stage) {
    }

  @Override
  public String toString() {
    return "NullMessage";
    }
  }
