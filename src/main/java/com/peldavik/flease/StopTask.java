package com.peldavik.flease;

/** Wakes the flease thread after shutdown set its flag; it does nothing itself. */
class StopTask
  extends FleaseTask
  {
  StopTask(FleaseThread owner) {
    super(owner);
    }

  @Override
  public void run() {
    }
  }
