/*
 * Creates a new, empty ConcurrentLinkedDeque for each executor name, serving as the
 * computeIfAbsent mapping function in StalledThreadDetector; the name itself is ignored.
 */
package com.peldavik.foundation.concurrent;

import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.function.Function;

class DequeFactory implements Function<String, Collection<StatsSource>> {
  public Collection<StatsSource> createDeque(String name) {
    return new ConcurrentLinkedDeque<>();
  }

  @Override
  public Collection<StatsSource> apply(String t) {
    return createDeque(t);
  }
}
