package com.peldavik.flease;

/** A flease thread: runs messages for the stages registered with it. */
public interface FleaseExecutor
  extends StageLookup
  {
  /** Queues the message; it is delivered on the flease thread. */
  void enqueue(FleaseMessage message);
  }
