package com.peldavik.health.capacity;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Map of usage statistics associated with a failure domain name. Utility wrapper
 * to have a common entrypoint for updating domain-specific and global capacity-
 * related metrics. See {@link TagDeviceIndex} for use.
 */
class FailureDomainStats {
  /**
   * Usage statistics associated with a failure domain name.
   */
  private final SortedMap<String, UsageStats> domainStats = new TreeMap<>();
  /**
   * Usage statistics aggregated over all domains.
   */
  private final UsageStats totalStats = new UsageStats();

  boolean isEmpty() {
    return domainStats.isEmpty();
  }

  /**
   * Counts only domains that still have at least one non-full device, since only those can take a
   * new target.
   */
  int countOnlineDomains() {
    int count = 0;
    for (UsageStats stats: domainStats.values()) {
      if (stats.getNonFullDeviceCount() > 0) {
        count++;
      }
    }
    return count;
  }

  /**
   * Adds one device entry to its domain and to the total.
   *
   * @param faultDomain Name of the domain group, i.e. 'rack1' or 'disk2'.
   * @param totalCapacityBytes Total capacity of the device.
   * @param healthyUsedCapacityBytes Used capacity of the device.
   * @param removedBytes Removed capacity of the device.
   */
  void addDevice(String faultDomain, long totalCapacityBytes,
      long healthyUsedCapacityBytes, long removedBytes) {
    // An empty name would make devices from different domains share one entry.
    assert !faultDomain.isEmpty();
    UsageStats domainAggregate = domainStats.get(faultDomain);
    if (domainAggregate == null) {
      domainAggregate = new UsageStats();
      domainStats.put(faultDomain, domainAggregate);
    }
    domainAggregate.addDevice(totalCapacityBytes, healthyUsedCapacityBytes,
        removedBytes);
    // Every device is added to its domain and to the total, so the total always equals the sum
    // over all domains.
    totalStats.addDevice(totalCapacityBytes, healthyUsedCapacityBytes,
        removedBytes);
  }

  Map.Entry<String, UsageStats> findOutageDomain() {
    final long totalFreeSpace = totalStats.getFreeSpace();
    for (Map.Entry<String, UsageStats> domain : domainStats.entrySet()) {
      final UsageStats domainUsage = domain.getValue();
      // A domain is an outage risk when the free space outside it cannot hold its used data. For
      // example, 10 TB free in total, 3 TB of it in the domain, and 8 TB used there: 7 < 8, so
      // this domain is returned.
      if (totalFreeSpace - domainUsage.getFreeSpace() < domainUsage.getUsedCapacity()) {
        // Domains are visited in name order, so the first failing domain by name is reported.
        return domain;
      }
    }
    return null;
  }

  Map.Entry<String, UsageStats> findTooFullDomain() {
    for (Map.Entry<String, UsageStats> domain : domainStats.entrySet()) {
      final UsageStats domainUsage = domain.getValue();
      // Returns the first domain by name where free space is less than the largest device, so one
      // failed device could not be rebuilt.
      if (domainUsage.hasLessFreeThanLargest()) {
        return domain;
      }
    }
    return null;
  }

  @Override
  public String toString() {
    return String.valueOf(domainStats.keySet());
  }
}
