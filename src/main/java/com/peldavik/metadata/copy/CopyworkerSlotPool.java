/*
 * Tracks how many small-file and large-file copy slots each copyworker service has free, and hands
 * out one slot at a time to pick a service for a new copy. Entries are kept in a list for random
 * picks and in a map for lookup by uuid. Every mutating method is synchronized, so both stay in
 * step. Slot counts come from periodic rediscovery from the device directory, from counts reported
 * through updateSlots, and from increments through registerService.
 */
package com.peldavik.metadata.copy;

import com.peldavik.proto.COPYWORKER;
import com.peldavik.common.device.ClusterContext;
import com.peldavik.common.device.DeviceInfo;
import com.peldavik.common.ids.ServerContext;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.LongConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.Clock;
import com.peldavik.proto.COPYWORKER.CopyworkerSlots;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

public class CopyworkerSlotPool {
  public final static TimeConstant discoverInterval
      = new TimeConstant("copySchedulerPolicy.discoverCopyworkerServicesInterval", 30, TimeUnit.SECONDS);
  private final static IntegerConstant maxLargeFileJobs
      = new IntegerConstant("copyworker.maxConcurrentLargeFileJobs", 10);
  private final static IntegerConstant maxSmallFileJobs
      = new IntegerConstant("copyworker.maxConcurrentSmallFileJobs", 90);
  /**
   * The default limit is 200 * 2^20 bytes; files up to and including it count as small, and larger
   * or negative sizes count as large.
   */
  static final LongConstant smallFileSizeLimit
      = new LongConstant("copyworker.smallFileSizeLimit", 200 * (1 << 20));

  private final static int maxAttempts = 3;
  private final ClusterContext registry;
  private final Map entriesByUuid;
  /**
   * Holds the same ServiceSlots objects as the map values; refreshSlots and registerService add to
   * both, and refreshSlots removes from both.
   */
  private final List entries;
  /**
   * Zero until the first refresh; selectService refreshes once the clock is at least
   * discoverInterval past this value.
   */
  private long lastDiscoverTime;

  public CopyworkerSlotPool(ClusterContext context) {
    super();

    this.registry = context;

    this.entriesByUuid = new HashMap();
    this.entries = new ArrayList();
  }

  synchronized String selectService(long fileSize) {
    // Rediscovery runs at most once per discoverInterval, which is 30 seconds by default, and
    // refills every available service to the configured slot maxima.
    if (Clock.currentTimeMillis() - this.lastDiscoverTime
        >= discoverInterval.getInMs()) {
      refreshSlots();
      this.lastDiscoverTime = Clock.currentTimeMillis();
    }

    if (isLargeFile(fileSize)) {
      return pickService(true);
    } else {
      return pickService(false);
    }
  }

  private synchronized String pickService(boolean largeFile) {
    assert (this.entries.size() == this.entriesByUuid.size());
    if (this.entries.size() == 0) {
      return null;
    }
    String uuid = null;

    // Up to three random entries are tried, and a hit consumes one slot of the matching kind;
    // after three misses null is returned, even if another entry still has slots.
    for (int attempt = 1; attempt <= maxAttempts; attempt++) {
      int index = ThreadLocalRandom.current().nextInt(0, this.entries.size());

      final ServiceSlots slots = (ServiceSlots) this.entries.get(index);
      if (largeFile && slots.takeLargeSlot()) {
        return slots.serviceUuid;
      }
      if (!largeFile && slots.takeSmallSlot()) {
        return slots.serviceUuid;
      }
    }

    return uuid;
  }

  private synchronized void refreshSlots() {
    for (final Object o : registry.getDeviceDirectory().getDevices()) {
      final DeviceInfo info = (DeviceInfo) o;

      final ServerContext service = info.getHost();
      // Only available devices with a non-empty host string get slots; an existing entry is
      // refilled to the configured maxima, and a new one is appended to the list.
      if (!service.toString().isEmpty() && info.isAvailable()) {
        final ServiceSlots slots = new ServiceSlots(
            service.toString(),
            maxSmallFileJobs.get(),
            maxLargeFileJobs.get());
        final ServiceSlots old = (ServiceSlots) this.entriesByUuid.putIfAbsent(service.toString(), slots);
        if (old == null) {
          this.entries.add(slots);
        } else {
          old.smallSlots = maxSmallFileJobs.get();
          old.largeSlots = maxLargeFileJobs.get();
        }
      } else {
        // An unavailable device loses its entry in both the map and the list, so it can no longer
        // be picked.
        if (!service.toString().isEmpty()) {
          ServiceSlots slots = null;
          final Object removed = this.entriesByUuid.remove(service.toString());
          if (removed != null) {
            slots = (ServiceSlots) removed;

            this.entries.remove(slots);
          }
        }
      }
    }
  }

  synchronized void updateSlots(String uuid, COPYWORKER.CopyworkerSlots slots) {
    final ServiceSlots entry = (ServiceSlots) this.entriesByUuid.get(uuid);
    if (entry == null) {
      return;
    }

    // Worker-reported counts replace the local ones outright, overwriting any slots taken since
    // the last report.
    entry.smallSlots = slots.getAvailableSmallCopySlots();
    entry.largeSlots = slots.getAvailableLargeCopySlots();

    assert (this.entries.size() == this.entriesByUuid.size());
  }

  synchronized void disableService(String uuid) {
    final ServiceSlots entry = (ServiceSlots) this.entriesByUuid.get(uuid);
    if (entry == null) {
      return;
    }

    entry.clearSlots();
  }

  /**
   * Only an entry with both counts at zero is touched; an entry with any slot left keeps its
   * counts.
   */
  synchronized void resetIfIdle(String uuid) {
    final ServiceSlots entry = (ServiceSlots) this.entriesByUuid.get(uuid);
    if (entry == null) {
      return;
    }

    if (entry.isExhausted()) {
      // Set the slots to 1 so the worker is listed as a dispatch candidate again
      entry.smallSlots = 1;
      entry.largeSlots = 1;
    }
  }

  public synchronized void registerService(String serviceUuid, long fileSize) {
    ServiceSlots entry = (ServiceSlots) this.entriesByUuid.get(serviceUuid);

    // Exactly one of the two is 1; for example, a 500 MiB file gives smallSlots 0 and largeSlots 1
    // under the default limit.
    int smallSlots = isLargeFile(fileSize) ? 0 : 1;
    int largeSlots = isLargeFile(fileSize) ? 1 : 0;
    if (entry == null) {
      entry = new ServiceSlots(serviceUuid, smallSlots, largeSlots);

      this.entries.add(entry);
      this.entriesByUuid.put(serviceUuid, entry);
    } else {
      // An existing entry gains one slot of the file's kind only while it is below that kind's
      // maximum; for example, 89 small slots become 90, but 90 stays 90.
      if (smallSlots > 0 && entry.smallSlots < maxSmallFileJobs.get()) {
        entry.smallSlots += smallSlots;
      } else if (largeSlots > 0 && entry.largeSlots < maxLargeFileJobs.get()) {
        entry.largeSlots += largeSlots;
      }
    }
  }

  private boolean isLargeFile(long fileSize) {
    return !(fileSize >= 0 && fileSize <= smallFileSizeLimit.get());
  }

  public void renderTable(StringBuilder output) {
    output.append("<table class=\"mainTable\">");
    output.append("<tr class=\"mainTable\">");
    output.append("<th>").append("Service Uuid").append("</th>");
    output.append("<th>").append("Small file copy slots").append("</th>");
    output.append("<th>").append("Large file copy slots").append("</th>");
    output.append("</tr>");

    for (final Object o : this.entries) {
      final ServiceSlots slots = (ServiceSlots) o;
      output.append("<tr class=\"mainTable\">");
      output.append("<td>").append(slots.serviceUuid).append("</td>");
      output.append("<td>").append(slots.smallSlots).append("</td>");
      output.append("<td>").append(slots.largeSlots).append("</td>");
      output.append("</tr>");
    }
    output.append("</table>");
  }
}
