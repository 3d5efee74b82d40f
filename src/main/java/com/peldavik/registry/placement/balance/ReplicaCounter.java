package com.peldavik.registry.placement.balance;

import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Counts replicas per device and per service, and checks both against their averages with a
 * tolerance derived from a target count.
 */
public class ReplicaCounter {

  private final Map deviceReplicaCounts;
  private final Map serviceReplicaCounts;
  private final int deviceCount;
  private final int serviceCount;
  private int deviceReplicaTotal;
  private int serviceReplicaTotal;
  private double deviceAverage;
  private double serviceAverage;

  public ReplicaCounter(Set serviceUuids,
                        Set deviceIds,
                        Map deviceServices,
                        Multimap currentDeviceReplicas) {
    // Every known device and service starts at 0, so an empty one still lowers the average and is
    // checked.
    deviceReplicaCounts = newCountMap(deviceIds);
    serviceReplicaCounts = newCountMap(serviceUuids);
    // Device counts have to be complete before they are added up per service.
    initDeviceCounts(currentDeviceReplicas);
    // A replica on a device outside deviceIds still adds a device entry here, and its count still
    // goes to its service.
    mapDeviceCountsToServices(deviceServices);

    deviceCount = deviceIds.size();
    serviceCount = serviceUuids.size();

    // Totals come from the count maps, so they include those extra devices, while the averages
    // divide by deviceIds.size().
    deviceReplicaTotal = sumCounts(deviceReplicaCounts.values());
    serviceReplicaTotal = sumCounts(serviceReplicaCounts.values());
    updateAverages();
  }

  public Map<Long, Integer> getDeviceReplicaCounts() {
    return deviceReplicaCounts;
  }

  public Map<String, Integer> getServiceReplicaCounts() {
    return serviceReplicaCounts;
  }

  public boolean isDeviceCountBalanced(int targetReplicaCount) {
    final double ideal = idealCount(targetReplicaCount);
    return allWithinTolerance(deviceReplicaCounts.values(), deviceAverage,
                              ideal);
  }

  public boolean isServiceCountBalanced(int splitCount) {
    // For example, splitCount 3 gives a tolerance of 0.5 + 1.5 = 2.0.
    final double ideal = idealCount(splitCount);
    return allWithinTolerance(serviceReplicaCounts.values(), serviceAverage,
                              ideal);
  }

  /**
   * Update the device and service counts and the averages.
   *
   * @param serviceUuid Changed service UUID.
   * @param deviceId Changed device ID.
   */
  public void addReplica(String serviceUuid, long deviceId) {
    incrementCount(serviceReplicaCounts, serviceUuid, 1);
    incrementCount(deviceReplicaCounts, deviceId, 1);
    ++deviceReplicaTotal;
    ++serviceReplicaTotal;
    updateAverages();
  }

  /**
   * Update the device and service counts and the averages.
   *
   * @param serviceUuid Changed service UUID.
   * @param deviceId Changed device ID.
   */
  public void removeReplica(String serviceUuid, long deviceId) {
    decrementCount(serviceReplicaCounts, serviceUuid);
    decrementCount(deviceReplicaCounts, deviceId);
    // These total checks run only after both decrements, which have their own below-zero
    // assertion.
    assert deviceReplicaTotal > 0 : "Removed too many replicas from service " +
        serviceUuid + " device " + deviceId;
    assert serviceReplicaTotal > 0
        : "Removed too many replicas from service " + serviceUuid;
    --deviceReplicaTotal;
    --serviceReplicaTotal;
    updateAverages();
  }

  private static Map newCountMap(Collection keys) {
    final Map counts = new HashMap(keys.size());
    for (Object key : keys) {
      counts.put(key, 0);
    }
    return counts;
  }

  /**
   * Count replicas on each device.
   *
   * @param currentDeviceReplicas Current device ID of each relevant replica.
   */
  private void initDeviceCounts(Multimap currentDeviceReplicas) {
    // foreach: device id of each db
    for (Object object : currentDeviceReplicas.values()) {
      Long deviceId = (Long) object;
      incrementCount(deviceReplicaCounts, deviceId, 1);
    }
  }

  private void mapDeviceCountsToServices(Map deviceServices) {
    // foreach: device id with replica count
    for (Map.Entry entry : (Set<Map.Entry>) deviceReplicaCounts.entrySet()) {
      long deviceId = (Long) entry.getKey();
      String serviceUuid = (String) deviceServices.get(deviceId);
      // With assertions off, a null service UUID ends up as a null key in serviceReplicaCounts.
      assert serviceUuid != null
          : "Unknown service UUID for device with ID " + deviceId;

      final int replicaCount = (Integer) entry.getValue();
      incrementCount(serviceReplicaCounts, serviceUuid, replicaCount);
    }
  }

  private static double idealCount(int targetReplicaCount) {
    // Same formula as PrimaryBalancer's tolerance: 1 gives 1.0 and 2 gives 1.5. The result is
    // never below 0.5 for a target of at least 0.
    return (0.5 + targetReplicaCount / 2.0);
  }

  private static void incrementCount(Map counts, Object key, int add) {
    // An unknown key is created with its first increment.
    int oldCount = (Integer) counts.getOrDefault(key, 0);
    counts.put(key, oldCount + add);
  }

  private static void decrementCount(Map counts, Object key) {
    Integer oldCount = (Integer) counts.get(key);
    assert oldCount != null && oldCount > 0 : "Can't decrement below 0.";
    counts.put(key, oldCount - 1);
  }

  private static int sumCounts(Collection counts) {
    int total = 0;
    for (Object count : counts) {
      total += (Integer) count;
    }
    return total;
  }

  private void updateAverages() {
    deviceAverage = ratio(deviceReplicaTotal, deviceCount);
    serviceAverage = ratio(serviceReplicaTotal, serviceCount);
  }

  private static double ratio(int numerator, int denominator) {
    // With no devices or services the average is 0 instead of NaN.
    return (denominator > 0) ? ((double) numerator / denominator) : 0;
  }

  /**
   * @param counts All counts.
   * @param average Average of counts.
   * @param tolerance Max allowed difference of average and individual counts.
   * @return false if difference of average and any count equals at least
   * `tolerance`, otherwise true.
   */
  private static boolean allWithinTolerance(Collection counts,
                                            double average,
                                            double tolerance) {
    for (Object count : counts) {
      double diff = Math.abs(average - (Integer) count);
      // The diff/tolerance has to be greater than 0/1 to avoid oscillations.
      if (diff >= tolerance) {
        return false;
      }
    }

    return true;
  }

}
