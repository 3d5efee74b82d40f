package com.peldavik.flease;

import java.util.concurrent.atomic.AtomicReference;

/** Takes the dump of the cells on the flease thread and wakes the caller waiting for it. */
class SnapshotTask
  extends FleaseTask
  {
  final AtomicReference result;

  SnapshotTask(FleaseThread owner, AtomicReference result) {
    super(owner);
    this.result = result;
    }

  @Override
  public void run() {
    synchronized (result) {
      result.set(owner.store.dump());
      result.notifyAll();
      }
    }
  }
