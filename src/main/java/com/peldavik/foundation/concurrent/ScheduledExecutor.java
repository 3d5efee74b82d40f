/*
 * Runs a task once after a delay in milliseconds and can be shut down.
 */
package com.peldavik.foundation.concurrent;

import java.util.concurrent.ScheduledFuture;

public interface ScheduledExecutor {

  ScheduledFuture schedule(Runnable r, long delayMs);

  void shutdown();
}
