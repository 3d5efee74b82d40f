/*
 * Base of work queued for the flease thread; it records its creation time in nanoseconds so the
 * loop can measure queueing delay.
 */
package com.peldavik.flease;

abstract class FleaseTask
  implements Runnable
  {
  private final long startNanos;
  final FleaseThread owner;
  
  protected FleaseTask(FleaseThread owner) {
    this.owner = owner;
    startNanos = System.nanoTime();
    }
  
  long getStartTime() {
    return startNanos;
    }
  }
