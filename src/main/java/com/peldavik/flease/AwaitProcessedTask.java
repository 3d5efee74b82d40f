package com.peldavik.flease;

import com.peldavik.flease.message.Message2;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Queued behind a message: when it runs, the message before it has been processed, and the caller
 * waiting on the flag is woken.
 */
class AwaitProcessedTask
  extends FleaseTask
  {
  final Message2 message;
  final AtomicBoolean processed;

  AwaitProcessedTask(FleaseThread owner, Message2 message, AtomicBoolean processed) {
    super(owner);
    this.message = message;
    this.processed = processed;
    }

  @Override
  public void run() {
    // The flag is set and waiters woken under its monitor, so a waiter checking it under that lock
    // cannot miss the wakeup.
    synchronized (processed) {
      processed.set(true);
      processed.notifyAll();
      }
    }
  }
