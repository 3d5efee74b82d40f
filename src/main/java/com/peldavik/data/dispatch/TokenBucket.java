/*
 * Admission control for one priority. There is a global token pool of totalLimit and a token pool
 * per registered device, and each CachedLoad in flight holds one token from each. Requests wait in
 * per-device queues capped at MAX_QUEUED_PER_DEVICE. takeReady picks batches by
 * RequestPriorityComparator order, sized to the free tokens. A per-device generation, bumped on
 * each register, lets releaseToken ignore tokens from loads started under an earlier registration.
 */
package com.peldavik.data.dispatch;

import com.google.common.base.Preconditions;
import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

class TokenBucket {

  static final int MAX_QUEUED_PER_DEVICE = 100;
  private static final long DEFAULT_DELAY_MS = 500;

  private static final Comparator<PendingRequest> PRIORITY_ORDER =
      new RequestPriorityComparator();
  private static final Ordering<PendingRequest> ORDERING =
      Ordering.from(PRIORITY_ORDER);

  private final int totalLimit;

  private final Map<Long, Set<PendingRequest>> queuedByDevice;
  private final Map<Long, Integer> limitByDevice;
  private final Map<Long, Integer> tokensByDevice;
  /**
   * unregister does not remove entries here, so generations keep counting across re-registrations
   * of a device.
   */
  private final Map<Long, Long> generationByDevice;

  private int availableTokens;

  TokenBucket(int totalLimit) {
    Preconditions.checkArgument(totalLimit > 0);
    this.totalLimit = totalLimit;
    this.availableTokens = totalLimit;

    queuedByDevice = new HashMap<>();
    limitByDevice = new LinkedHashMap<>();
    tokensByDevice = new HashMap<>();
    generationByDevice = new HashMap<>();
  }

  /**
   * Limit minus available tokens, e.g. limit 8 and 3 available gives 5; an unregistered device
   * reports 0.
   */
  int getInFlight(long device) {
    int limit = limitByDevice.getOrDefault(device, -1);
    int available = tokensByDevice.getOrDefault(device, -1);
    return limit >= 0 && available >= 0 ? limit - available : 0;
  }

  int getQueuedCount(long device) {
    return queuedByDevice.getOrDefault(device, Collections.emptySet()).size();
  }

  boolean hasTokens() {
    return availableTokens > 0;
  }

  long getGeneration(long device) {
    assert generationByDevice.containsKey(device);
    return generationByDevice.get(device);
  }

  /**
   * The device must not be registered already. Its generation goes up by one, starting from 1 on
   * first registration.
   */
  void register(long device, int quota) {
    assert !queuedByDevice.containsKey(device);
    assert !tokensByDevice.containsKey(device);

    queuedByDevice.put(device, new HashSet<>());
    limitByDevice.put(device, quota);
    tokensByDevice.put(device, quota);
    long generation = generationByDevice.getOrDefault(device, 0L);
    generationByDevice.put(device, generation + 1);
  }

  void unregister(long device) {
    assert queuedByDevice.containsKey(device);
    assert tokensByDevice.containsKey(device);

    queuedByDevice.remove(device);
    tokensByDevice.remove(device);
    limitByDevice.remove(device);
  }

  /**
   * The device must be registered, since its queue set is used directly. Returns false once 100
   * requests are already queued for the device.
   */
  boolean tryEnqueue(PendingRequest request) {
    assert request.getPendingCount() > 0;

    Long device = request.getDeviceId();

    assert !queuedByDevice.get(device).contains(request);
    if (queuedByDevice.get(device).size() < MAX_QUEUED_PER_DEVICE) {
      queuedByDevice.get(device).add(request);
      return true;
    } else {
      return false;
    }
  }

  void dequeue(PendingRequest request) {
    queuedByDevice.get(request.getDeviceId()).remove(request);
  }

  /**
   * For each device with queued requests and free tokens, takes the best-ordered requests until
   * their pending counts reach its tokens. Example: 5 device tokens and pending counts 2, 2, 3
   * take all three (2, 4, 7). It then merges every device's picks by priority and stops once the
   * running total reaches the global tokens. Example: 4 global tokens with pending 3, 2, 1 yields
   * the first two.
   */
  List<PendingRequest> takeReady() {
    assert hasTokens();

    SortedSet<PendingRequest> requests = new TreeSet<>(PRIORITY_ORDER);
    for (Map.Entry<Long, Set<PendingRequest>> entry
        : queuedByDevice.entrySet()) {
      int deviceAvailable = tokensByDevice.get(entry.getKey());
      if (entry.getValue().isEmpty() || deviceAvailable == 0) {
        continue;
      }

      // Take the best-ordered requests of the device until their pending
      // objects cover the device's available tokens.
      List<PendingRequest> topRequests =
          ORDERING.leastOf(entry.getValue(), deviceAvailable);
      int limitIndex = 0;
      int index = 0;
      int needed = 0;
      while (index < topRequests.size() && needed < deviceAvailable) {
        needed += topRequests.get(index).getPendingCount();
        index++;
        limitIndex = index;
      }

      // The device had free tokens and a non-empty queue, so the loop ran at least once.
      assert limitIndex > 0;
      requests.addAll(topRequests.subList(0, limitIndex));
    }

    if (requests.isEmpty()) {
      return Collections.emptyList();
    }

    List<PendingRequest> batch = new ArrayList<>();
    int totalPending = 0;
    for (PendingRequest request: requests) {
      batch.add(request);
      totalPending += request.getPendingCount();
      if (totalPending >= availableTokens) {
        break;
      }
    }
    return batch;
  }

  /**
   * The smallest of global tokens, device tokens and the request's pending objects, e.g. 10, 3 and
   * 5 gives 3.
   */
  int countDispatchable(PendingRequest request) {
    int deviceAvailable = tokensByDevice.get(request.getDeviceId());
    return Math.min(Math.min(availableTokens, deviceAvailable),
        request.getPendingCount());
  }

  /**
   * Takes one token from the global pool and one from the load's device pool; both must have one
   * free.
   */
  void acquireToken(CachedLoad load) {
    assert availableTokens > 0;
    availableTokens--;
    long device = load.getTargetDeviceId();
    int deviceAvailable = tokensByDevice.get(device);
    assert deviceAvailable > 0;
    tokensByDevice.put(device, deviceAvailable - 1);
  }

  void releaseToken(CachedLoad load) {
    assert availableTokens < totalLimit;
    // The global token always comes back; the device token comes back only under the checks below.
    availableTokens++;
    // The device may have been unregistered while the load was in flight.
    long device = load.getTargetDeviceId();
    if (!tokensByDevice.containsKey(device)) {
      return;
    }
    // Tokens from an older registration of the device are dropped.
    if (load.getGeneration() != generationByDevice.get(device)) {
      return;
    }
    int deviceAvailable = tokensByDevice.get(device);
    assert deviceAvailable < limitByDevice.get(device);
    tokensByDevice.put(device, deviceAvailable + 1);
  }

  void addDebugInfo(ExecutionPriority priority, Map<String, String> debugInfo) {
    debugInfo.put("p:" + priority + " token (available/limit):",
        availableTokens + "/" + totalLimit);
    for (long device : limitByDevice.keySet()) {
      debugInfo.put("p:" + priority + " d:" + device + " token (available/limit):",
          tokensByDevice.get(device) + "/" + limitByDevice.get(device));
      debugInfo.put("p:" + priority + " d:" + device + " queued requests (count/limit):",
          queuedByDevice.get(device).size() + "/" + MAX_QUEUED_PER_DEVICE);
    }
  }
}
