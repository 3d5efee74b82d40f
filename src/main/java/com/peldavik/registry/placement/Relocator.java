/*
 * Searches for a single replica move between two devices and returns the first one found. Source
 * devices are tried in reverse policy order and destinations in forward policy order, so the first
 * pairs come from opposite ends of the policy's ranking. For each pair, the source's replicas are
 * tried in policy order against the replica placer. A move is proposed only when the placer would
 * put that replica exactly on the chosen destination.
 */
package com.peldavik.registry.placement;

import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class Relocator implements PlacementStep {
  private final PlacementState state;
  private final ReplicaPlacer selector;
  final PlacementPolicy policy;

  Relocator(PlacementState state, ReplicaPlacer selector, PlacementPolicy policy) {
    this.state = state;
    this.selector = selector;
    this.policy = policy;
  }

  @Override
  public Relocation findRelocation() {
    List<DeviceUsage> srcDevices = Lists.newArrayList(state.getDevices());
    Collections.sort(srcDevices, orderFor(policy).reversed());
    // Each source is paired with every other device, and the inner loop stops at the first
    // destination that yields a relocation.
    for (DeviceUsage srcDevice : srcDevices) {
      Collection<DeviceUsage> dstDevices =
          Collections2.filter(srcDevices, new DistinctFromFilter(this, srcDevice));
      List<DeviceUsage> sortedDstDevices = Lists.newArrayList(dstDevices);
      Collections.sort(sortedDstDevices, orderFor(policy));
      for (DeviceUsage dstDevice : sortedDstDevices) {
        Relocation relocation = tryRelocate(srcDevice, dstDevice);
        if (relocation != null) {
          return relocation;
        }
      }
    }
    return null;
  }

  protected Relocation tryRelocate(DeviceUsage srcDevice, DeviceUsage dstDevice) {
    assert !srcDevice.equals(dstDevice) : "Can't relocate on same device: " + srcDevice;
    List<VolumePlacement> replicas =
        state.volumesOn(state.getVolumesByDevice().get(srcDevice), true);
    replicas = policy.order(replicas);
    for (VolumePlacement volume : replicas) {
      // Unassigning first lets the selector choose as if the replica were not yet placed, and
      // reassigning right after restores the state before the check, so the state ends unchanged
      // whether or not a relocation is returned.
      state.unassign(volume, srcDevice);
      DeviceUsage selectDevice = selector.selectDevice(state.getDevices(), volume);
      state.assign(volume, srcDevice);
      if (selectDevice != null && selectDevice.equals(dstDevice)) {
        // The selector would move this replica exactly to the wanted destination.
        return new Relocation(volume, srcDevice, selectDevice);
      }
    }
    return null;
  }

  private static Comparator orderFor(PlacementPolicy placementPolicy) {
    return new PolicyOrder(placementPolicy);
  }

  protected static Comparator reverseOrderFor(PlacementPolicy placementPolicy) {
    return new ReverseOrder(orderFor(placementPolicy));
  }

  protected static Comparator stableOrderFor(PlacementPolicy placementPolicy) {
    return new StableOrder(orderFor(placementPolicy));
  }

}
