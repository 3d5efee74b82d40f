/*
 * Holds the stall watchdogs created for flease threads and checks each one on every health sample.
 * Nothing is created or registered unless stall detection is enabled.
 */
package com.peldavik.flease;

import com.peldavik.health.SampleListener;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public class WatchdogRegistry
  implements SampleListener
  {
  /**
   * A concurrent queue, because registration and sampling may run on different threads and the
   * iterator's remove is needed.
   */
  private final Collection watchdogs =
    new ConcurrentLinkedQueue();

  public void register(long deviceId, FleaseThread target) {
    if (!StallWatchdog.STALL_DETECTION_ENABLED.get()) {
      return;
      }
    StallWatchdog watchdog =
    	new StallWatchdog(
    	    StallWatchdog.THREAD_STALL.counter("device-id=" + deviceId));
    target.setWatchdog(watchdog);
    watchdogs.add(watchdog);
    }

  public void register(FleaseThread2 target) {
    if (!StallWatchdog.STALL_DETECTION_ENABLED.get()) {
      return;
      }
    StallWatchdog watchdog =
        new StallWatchdog(
            StallWatchdog.THREAD_STALL.counter("device-id=0"));
    target.setListener(watchdog);
    watchdogs.add(watchdog);
    }

  @Override
  public void onSample() {
    for (Iterator it = watchdogs.iterator(); it.hasNext();) {
      StallWatchdog each = (StallWatchdog) it.next();
      // Watchdogs of ended threads are removed during the sample instead of being checked.
      if (each.isTerminated()) {
        it.remove();
        continue;
        }
      each.check();
      }
    }
  }
