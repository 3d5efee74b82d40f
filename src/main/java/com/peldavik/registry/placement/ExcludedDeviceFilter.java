/*
 * Guava predicate that accepts a device usage only when the excluded list does not contain it,
 * with membership decided by the list's contains and the devices' equals.
 */
package com.peldavik.registry.placement;

import com.google.common.base.Predicate;

import java.util.List;

class ExcludedDeviceFilter implements Predicate<DeviceUsage> {
  final List<DeviceUsage> excluded;
  final DrainingRelocator enclosing;

  ExcludedDeviceFilter(DrainingRelocator enclosing, List<DeviceUsage> excluded) {
    this.enclosing = enclosing;
    this.excluded = excluded;
  }

  public boolean accepts(DeviceUsage candidate) {
    return !excluded.contains(candidate);
  }

  @Override
  public boolean apply(DeviceUsage input) {
    return accepts(input);
  }
}
