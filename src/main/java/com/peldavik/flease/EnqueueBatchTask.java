package com.peldavik.flease;

import java.util.Collection;

/** Delivers a batch of messages to their stages on the flease thread, in order. */
class EnqueueBatchTask
  extends FleaseTask
  {
  final Collection items;

  EnqueueBatchTask(FleaseThread owner, Collection items) {
    super(owner);
    this.items = items;
    }

  @Override
  public void run() {
    // Each item must be a FleaseMessage; messages are delivered in the collection's iteration
    // order.
    for (Object each : items) {
      ((FleaseMessage) each).deliver(owner);
      }
    }
  }
