/*
 * Keeps a process-wide registry of stats sources grouped by executor name and scans it for stalled
 * threads. Sources register under a name and are removed under the same name. checkStalledThreads
 * takes a RequestStats snapshot from each source and logs a warning for every source with stalled
 * threads. It returns true if any source reports that all of its threads are stalled.
 */
package com.peldavik.foundation.concurrent;

import com.google.common.base.Preconditions;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.foundation.logging.Logging;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Provides mechanism to detect if executors have all their threads stalled.
 */
public class StalledThreadDetector {
  private StalledThreadDetector() {
  }

  private static final BooleanConstant REPORT_STALLED_THREADS = new BooleanConstant(
      "executors.reportStalledThreads", false);

  private static final Map<String, Collection<StatsSource>> executors = new ConcurrentHashMap();
  private static final Function<String, Collection<StatsSource>> dequeFactory = new DequeFactory();

  public static void register(String name, StatsSource statsSource) {
    Preconditions.checkNotNull(statsSource);
    // The first registration for a name creates its deque, and later registrations under that name
    // share it; adding the same source twice leaves it in the deque twice.
    Collection<StatsSource> deque = executors.computeIfAbsent(name, dequeFactory);
    deque.add(statsSource);
  }

  public static void unregister(String name, StatsSource statsSource) {
    Preconditions.checkNotNull(statsSource);
    // An unknown name hits an empty list, so no entry is created; a deque emptied here stays in
    // the map.
    executors.getOrDefault(name, Collections.emptyList()).remove(statsSource);
  }

  public static Set<Entry<String, Collection<StatsSource>>> getEntries() {
    return executors.entrySet();
  }

  /**
   * Returns true if any executor has all of its threads stalled.
   */
  public static boolean checkStalledThreads() {
    boolean allStalled = false;
    for (Iterator<Entry<String, Collection<StatsSource>>> it = getEntries().iterator(); it
        .hasNext();) {
      Entry<String, Collection<StatsSource>> item = it.next();
      for (StatsSource statsSrc : item.getValue()) {
        RequestStats stats = statsSrc.getRequestStats();
        // In snapshots from TrackedExecutor, closed means every thread is stalled and bytes is the
        // stalled-thread count. The loop keeps going after a hit, so every affected source is
        // logged.
        if (stats.closed) {
          allStalled = true;
          Logging.logMessage(
              Logging.LEVEL_WARN,
              StalledThreadDetector.class,
              "Detected all threads stalled in executor %s%s",
              stats.statsName,
              REPORT_STALLED_THREADS.get() ? "\n" + stats.label
                  : "");
        } else if (stats.bytes > 0) {
          Logging.logMessage(
              Logging.LEVEL_WARN,
              StalledThreadDetector.class,
              "Detected stalled executor thread in executor %s%s",
              stats.statsName,
              REPORT_STALLED_THREADS.get() ? "\n" + stats.label
                  : "");
        }
      }
    }
    return allStalled;
  }
}
