/*
 * Hands out increasing event ids and maps each live id to its reference type; toString prints a
 * count per type followed by the live ids. Each registered id is expected to be unregistered once.
 */
package com.peldavik.data.capability;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Records the live references to a traceable replicated file, so its status overview shows who
 * still holds it open.
 */
class ReferenceTracker {
  private final AtomicLong nextEventId = new AtomicLong();
  private final ConcurrentHashMap<Long, ReferenceEventType> liveReferences =
      new ConcurrentHashMap<>();

  Long newEventId() {
    // The first id is 1, since incrementAndGet returns the increased value.
    return nextEventId.incrementAndGet();
  }

  void register(Long eventId, ReferenceEventType type) {
    liveReferences.put(eventId, type);
  }

  void unregister(Long eventId) {
    ReferenceEventType removed = liveReferences.remove(eventId);
    assert removed != null : "reference " + eventId + " was not registered";
  }

  @Override
  public String toString() {
    // An EnumMap prints the types in their declaration order.
    Map<ReferenceEventType, Integer> counts = new EnumMap<>(ReferenceEventType.class);
    for (ReferenceEventType type : liveReferences.values()) {
      counts.merge(type, 1, Integer::sum);
    }
    return counts + " " + liveReferences.keySet();
  }
}
