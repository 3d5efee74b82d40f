/*
 * Assigns devices to one stripe (replica set) of a segment and lets stripes be ranked against each
 * other. Ordering is delegated to a PlacementComparator built over the same usage and
 * remaining-count maps, so filling one stripe changes how later stripes sort. fillStripe rewrites
 * the stripe's device list from the sorted placements, updates both per-host maps, and writes the
 * stripe back into the segment at its index.
 */
package com.peldavik.metadata;

import com.peldavik.common.device.DeviceInfo;
import com.peldavik.common.ids.ServerContext;
import com.peldavik.proto.MRCDATAMODEL;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Orders placements for a particular replica set.
 */
class PlacementOrder implements Comparable {
  private final int stripeIndex;
  private final MRCDATAMODEL.ReplicaSet.Builder stripe;
  private final Map<ServerContext, Integer> usageCounts;            // to be updated
  private final Map<ServerContext, Integer> remainingCounts;
  private final List<DeviceInfo> placements;
  private final Comparator<DeviceInfo> comparator;
  
  PlacementOrder(
                 int stripeIndex,
                 MRCDATAMODEL.ReplicaSet.Builder stripe,
                 List<DeviceInfo> placements, 
                 Map<ServerContext, Integer> usageCounts,                 
                 Map<ServerContext, Integer> remainingCounts) {
    this.stripeIndex = stripeIndex;
    this.stripe = stripe;
    this.placements = placements;
    this.usageCounts = usageCounts;
    this.remainingCounts = remainingCounts;
    
    // The comparator holds the live maps, not copies, so counts updated by fillStripe affect every
    // later sort.
    comparator = new PlacementComparator(this, usageCounts, remainingCounts);
  }
  
  /**
   * Sorts placements, records them as the stripe's new device list in sorted order and updates
   * host counts; an empty placement list leaves counts untouched and only re-adds old devices.
   */
  void fillStripe(MRCDATAMODEL.Segment.Builder segment) {
    List<Long> filledDevices = new ArrayList<>(stripe.getDeviceIdList());
    stripe.clearDeviceId();
    if (!placements.isEmpty()) {
      Collections.sort(placements, comparator);
      DeviceInfo firstPlacement = placements.get(0);
      
      // Count the placements on hosts other than the first placement's host;
      // this count is added to the first host's usage afterwards.
      int additionalHostUsage = 0;
      
      for (DeviceInfo d : placements) {
        ServerContext host = d.getHost();
        if (!host.equals(firstPlacement.getHost())) {
          additionalHostUsage++;
        }
        usageCounts.put(host, 
                        usageCounts.getOrDefault(host, 0) + 1);
        // Each placement host must already be a key of remainingCounts, since a missing key
        // unboxes null and throws.
        remainingCounts.put(host, remainingCounts.get(host) - 1);
        stripe.addDeviceId(d.getDeviceKey().getDeviceId());
      }
      
      // Example: placements on hosts H1, H1, H2 with H1 first add 2 to H1 and 1 to H2 in the loop;
      // the extra 1 here brings H1 to 3.
      usageCounts.put(firstPlacement.getHost(), 
                      usageCounts.get(firstPlacement.getHost()) + 
                      additionalHostUsage);
    }
    
    // Example: old devices [5,6,7] and new [6] give [6,5,7]; when the new list is as long or
    // longer, old devices are dropped.
    if (filledDevices.size() > stripe.getDeviceIdCount()) {
      // Fill in previously used devices in their previous order, skipping
      // duplicates, if the new placement has fewer entries than the old.
      for (long deviceId : filledDevices) {
        if (!stripe.getDeviceIdList().contains(deviceId)) {
          stripe.addDeviceId(deviceId);
        }
      }
    }
    
    segment.setStripe(stripeIndex, stripe);
  }
  
  /**
   * Ranks stripes by their best placement after sorting both lists in place; each list must be
   * non-empty or get(0) throws.
   */
  public int compareStripes(PlacementOrder otherStripe) {
    Collections.sort(placements, comparator);
    Collections.sort(otherStripe.placements, comparator);
    return comparator.compare(placements.get(0),
                              otherStripe.placements.get(0));
  }

  @Override
  public int compareTo(Object o) {
    return compareStripes((PlacementOrder) o);
  }
  
}
