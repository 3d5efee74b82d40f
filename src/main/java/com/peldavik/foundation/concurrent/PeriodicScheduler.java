/*
 * Contract for running a runnable repeatedly after an initial delay, returning its
 * ScheduledFuture.
 */
package com.peldavik.foundation.concurrent;

import java.util.concurrent.ScheduledFuture;

public interface PeriodicScheduler {

    ScheduledFuture schedulePeriodic(Runnable runnable, long initialDelay, long delay);
}
