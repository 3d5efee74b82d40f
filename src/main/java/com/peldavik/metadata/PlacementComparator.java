package com.peldavik.metadata;

import com.peldavik.common.device.DeviceInfo;
import com.peldavik.common.ids.ServerContext;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders the devices of one stripe for {@link PlacementOrder}: devices on hosts used least so far
 * in the segment come first, and of those the hosts with the fewest references still to be placed
 * (they have the fewest chances left). Equal devices keep their (shuffled) order.
 */
class PlacementComparator implements Comparator<DeviceInfo> {

  final PlacementOrder owner;
  private final Map<ServerContext, Integer> usageCounts;
  private final Map<ServerContext, Integer> remainingCounts;

  PlacementComparator(PlacementOrder owner, Map<ServerContext, Integer> usageCounts,
                      Map<ServerContext, Integer> remainingCounts) {
    this.owner = owner;
    this.usageCounts = usageCounts;
    this.remainingCounts = remainingCounts;
  }

  @Override
  public int compare(DeviceInfo a, DeviceInfo b) {
    // A host missing from a map counts as 0, so a host not used yet in the segment sorts first.
    int byUsage = Integer.compare(usageCounts.getOrDefault(a.getHost(), 0),
                                  usageCounts.getOrDefault(b.getHost(), 0));
    if (byUsage != 0) {
      return byUsage;
    }
    // Ties on usage fall to the references still to place; two devices on the same host always
    // compare equal.
    return Integer.compare(remainingCounts.getOrDefault(a.getHost(), 0),
                           remainingCounts.getOrDefault(b.getHost(), 0));
  }
}
