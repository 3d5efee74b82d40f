package com.peldavik.registry.placement.balance;

import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Collections2;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.monitoring2.MetricGauge;
import com.peldavik.monitoring.MetricRegistry;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Tracks the distribution of primary volumes over services and checks whether
 * it is balanced.
 */
public class PrimaryBalancer {

  /**
   * Tolerance of difference between services. Must never be less than 1,
   * otherwise oscillations might occur.
   */
  public static final IntegerConstant maxPrimariesDiffOnServices =
      new IntegerConstant(
          "registry.placement.balance.maxPrimariesDiffOnServices", 1);

  /**
   * Metric key of the gauge that loadVolumeMove() registers and readVolumeDeviceMap() reads back,
   * one value per database qualifier.
   */
  private static final String PRIMARY_DEVICE_ID_KEY =
      "/db/replication/primary_device_id";
  /**
   * Placeholder for an unset device ID.
   */
  private static final long UNSET_VALUE = -1;

  /**
   * Service key used by groupByService() for volumes whose primary device has
   * no known service.
   */
  public static final String UNKNOWN_SERVICE = "unknown";

  /**
   * Services checked by isBalanced() and counted by averageLoad(). A service with no volumes still
   * counts, with a load of 0.
   */
  private final Collection serviceUuids;
  /**
   * Volume UUID to primary device ID, holding only volumes present both in the gauge and in the
   * given sets.
   */
  final Map volumeDevices;
  /**
   * Live filtered view over the volume set that checks volumeDevices on every access, so
   * volumeDevices has to be filled before this is used.
   */
  private final Collection unmappedVolumes;
  /**
   * Keyed by service UUID, or UNKNOWN_SERVICE when the primary device's service is unknown. This
   * stays empty while any volume is unmapped.
   */
  private final Multimap primaryVolumesByService;
  private final Multimap highLoadVolumesByService;
  private final double primaryAverage;
  private final double highLoadAverage;
  private final double tolerance;

  /**
   * Creates and registers the gauge of the primary device ID of each database.
   */
  public static MetricGauge loadVolumeMove(MetricRegistry metricRegistry) {
    // The qualifier carries a "db" label. readVolumeDeviceMap() takes the volume UUID from the
    // text after "db=".
    MetricGauge primaryMove = new MetricGauge(metricRegistry.select(
      PRIMARY_DEVICE_ID_KEY, "device-id", "db"));
    metricRegistry.addConsumer(primaryMove);
    return primaryMove;
  }

  /**
   * Construct new PrimaryBalancer instance and perform some preparations.
   *
   * @param primaryVolumeUuids IDs of all current primary volumes.
   * @param highLoadVolumeUuids IDs of all current high load volumes.
   * @param serviceUuids All services.
   * @param deviceToService Service UUID of each device.
   * @param primaryDeviceID Gauge with the current primary device ID of each
   *                        database.
   */
  public PrimaryBalancer(Set primaryVolumeUuids,
                         Set highLoadVolumeUuids,
                         Set serviceUuids,
                         Map deviceToService,
                         MetricGauge primaryDeviceID) {
    // A tolerance of 0.5 + 0/2 = 0.5 would flag a service that is half a volume off the average,
    // and moves could then flip back and forth forever.
    assert maxPrimariesDiffOnServices.get() >= 1
        : "maxPrimariesDiffOnServices must be >= 1 or oscillations might occur.";
    assert Collections.disjoint(primaryVolumeUuids, highLoadVolumeUuids)
        : "Volume UUID collections must be disjoint.";

    // The set is kept as given, without a copy.
    this.serviceUuids = serviceUuids;

    // Get devices and look for unmapped volumes:
    Set allVolumeUuids = Sets.newHashSetWithExpectedSize(
        primaryVolumeUuids.size() + highLoadVolumeUuids.size());
    // primaryVolumesByService is filled from this union, so it counts high load volumes as well as
    // regular ones.
    allVolumeUuids.addAll(primaryVolumeUuids);
    allVolumeUuids.addAll(highLoadVolumeUuids);
    // volumeDevices has to be assigned before findUnmappedVolumes(), because its filter reads the
    // field.
    volumeDevices = readVolumeDeviceMap(allVolumeUuids, primaryDeviceID);
    unmappedVolumes = findUnmappedVolumes(allVolumeUuids);

    // Group the volumes by service for each category.
    // If there are unmapped volumes, skip this.
    primaryVolumesByService = ArrayListMultimap.create();
    highLoadVolumesByService = ArrayListMultimap.create();
    // groupByService() unboxes the device ID of each volume, so an unmapped volume would throw a
    // NullPointerException there.
    if (allVolumesMapped()) {
      // Primary grouping takes all volumes, so a high load volume shows up in both multimaps.
      groupByService(primaryVolumesByService, allVolumeUuids,
                     deviceToService);
      groupByService(highLoadVolumesByService, highLoadVolumeUuids,
                     deviceToService);
    }

    // Compute averages only if allVolumesMapped() is true and there are no
    // unknown primaries. Otherwise, averages are 0 and should not be used.
    if (allVolumesMapped() && hasNoUnknownPrimaries()) {
      // Averages divide by every service in serviceUuids, not only the services that hold volumes.
      // For example, 10 volumes on 4 services gives 2.5.
      primaryAverage = averageLoad(primaryVolumesByService);
      highLoadAverage = averageLoad(highLoadVolumesByService);
    } else {
      // With an average of 0, isBalanced() fails as soon as any service has a count of at least
      // the tolerance.
      primaryAverage = 0;
      highLoadAverage = 0;
    }

    // Allowed difference from the average, e.g. 1.0 for
    // maxPrimariesDiffOnServices = 1.
    tolerance = 0.5 + maxPrimariesDiffOnServices.get() / 2.0;
  }

  public Map getVolumeDevices() {
    return volumeDevices;
  }

  /** @return true if a primary device ID is known for all volumes. */
  public boolean allVolumesMapped() {
    return unmappedVolumes.isEmpty();
  }

  /**
   * @return volumes without a known primary device.
   */
  public Collection getUnmappedVolumes() {
    return unmappedVolumes;
  }

  public boolean hasNoUnknownPrimaries() {
    // Multimap.get() returns an empty collection, never null, for an absent key.
    return primaryVolumesByService.get(UNKNOWN_SERVICE).isEmpty();
  }

  public Collection getUnknownPrimaryVolumes() {
    // The result is a live view into the multimap, so later moves change it.
    return primaryVolumesByService.get(UNKNOWN_SERVICE);
  }

  public Multimap<String, String> getPrimaryVolumesByService() {
    return primaryVolumesByService;
  }

  public Multimap<String, String> getHighLoadVolumesByService() {
    return highLoadVolumesByService;
  }

  /**
   * @return primaryVolumesByService.keySet() minus UNKNOWN_SERVICE.
   */
  public Collection getKnownServices() {
    // Filtering is done only when needed. Both branches return live views of the key set.
    if (primaryVolumesByService.containsKey(UNKNOWN_SERVICE)) {
      return Collections2.filter(primaryVolumesByService.keySet(),
                                 service -> !UNKNOWN_SERVICE.equals(service));
    } else {
      return primaryVolumesByService.keySet();
    }
  }

  public double getPrimaryAverage() {
    return primaryAverage;
  }

  public double getHighLoadAverage() {
    return highLoadAverage;
  }

  public boolean isPrimaryBalanced() {
    return isBalanced(primaryVolumesByService, primaryAverage);
  }

  public boolean isHighLoadBalanced() {
    return isBalanced(highLoadVolumesByService, highLoadAverage);
  }

  private boolean isBalanced(Multimap volumesByService,
                             double average) {
    // The diff/tolerance has to be greater than 0/1 to avoid oscillations.
    for (String serviceUuid : (Collection<String>) serviceUuids) {
      // Example with tolerance 1.0 and average 2.5: counts 2 and 3 are balanced (diff 0.5), while
      // a count of 1 or 4 is not (diff 1.5).
      double diff = Math.abs(average - volumesByService.get(serviceUuid).size());
      // Uses >= rather than >, so a diff exactly equal to the tolerance already counts as
      // unbalanced.
      if (diff >= tolerance) {
        return false;
      }
    }

    return true;
  }

  public void moveVolume(VolumeMove move) {
    // Every volume is grouped in the primary multimap, so each move updates it. High load volumes
    // are also updated in their own multimap.
    moveVolumeIn(move, primaryVolumesByService);
    if (move.isHighLoad()) {
      moveVolumeIn(move, highLoadVolumesByService);
    }
  }

  private void moveVolumeIn(VolumeMove move, Multimap multimap) {
    // The removal has to succeed. Moving a volume that is not on fromService is checked only by
    // the assertion.
    boolean success =
        multimap.remove(move.getFromService(), move.getVolumeUuid());
    assert success
        : "Failed to remove " + (move.isHighLoad() ? "high load" : "regular") +
            " volume " + move.getVolumeUuid() + " from service " +
            move.getFromService();
    // ArrayListMultimap.put always returns true, so this assertion cannot fail. Duplicates are
    // kept.
    success = multimap.put(move.getToService(), move.getVolumeUuid());
    assert success
        : "Failed to add " + (move.isHighLoad() ? "high load" : "regular") +
            " volume " + move.getVolumeUuid() + " to service " +
            move.getFromService();
  }

  /**
   * Extract the device ID for each volume from the metrics qualifier of the DB
   * that runs the volume. The volume UUID follows "db=" in the qualifier.
   *
   * @param volumeUuids UUIDs of all volumes.
   * @param dbPrimaryDeviceID Gauge with the primary device ID of each DB.
   * @return volumeUuid mapped to the primary DB's deviceId.
   */
  private static Map readVolumeDeviceMap(Set volumeUuids,
                                             MetricGauge dbPrimaryDeviceID) {
    Map volumeDevices =
        Maps.newHashMapWithExpectedSize(volumeUuids.size());
    for (Map.Entry row
        : (Set<Map.Entry>) (Set) dbPrimaryDeviceID.getValues().entrySet()) {
      final String qualifier = (String) row.getKey();
      // A qualifier without "db=", or with it more than once, is rejected only while assertions
      // are on. With assertions off, the first case throws at index 1.
      String[] splitQualifier = qualifier.split("db=");
      assert (splitQualifier.length == 2)
          : "Failed to split qualifier \"" + qualifier + "\" by \"db=\".";
      String volumeUuid = splitQualifier[1];
      // Skips database qualifiers that contain "dirdb" or "registry-db".
      if (PrimaryBalancer.isExcludedService(volumeUuid)) {
        continue; // skip dir and registry
      }
      // Ignore the volume UUID if it isn't in the current primary or high load
      // volumes.
      if (!volumeUuids.contains(volumeUuid)) {
        continue;
      }
      // Gauge values are read as Double and truncated to long.
      Long deviceId = ((Double) row.getValue()).longValue();
      // If two qualifiers name the same volume, the last one wins.
      volumeDevices.put(volumeUuid, deviceId);
    }
    return volumeDevices;
  }

  private Collection findUnmappedVolumes(Set volumeUuids) {
    return Collections2.filter(volumeUuids,
                               volumeUuid -> !volumeDevices.containsKey(volumeUuid));
  }

  /**
   * Add all volumes given in volumeUuids to multimap, grouped by service.
   *
   * @param multimap Result collection that gets added to; not cleared.
   * @param volumeUuids Volumes to add.
   * @param deviceToService Service UUID of each device.
   */
  private void groupByService(Multimap multimap,
                              Collection volumeUuids,
                              Map deviceToService) {
    for (String volumeUuid : (Collection<String>) volumeUuids) {
      // The caller guarantees every volume is mapped. An unmapped one throws a
      // NullPointerException on unboxing.
      long primaryDeviceId = (Long) volumeDevices.get(volumeUuid);
      String service = (String) deviceToService.get(primaryDeviceId);
      // A device with no service, or with an empty service UUID, goes to UNKNOWN_SERVICE.
      if (Strings.isNullOrEmpty(service)) {
        service = UNKNOWN_SERVICE;
        multimap.put(service, volumeUuid);
        continue;
      }
      multimap.put(service, volumeUuid);
    }
  }

  private double averageLoad(Multimap volumesByService) {
    final int servicesSize = serviceUuids.size();
    // With no services there is nothing to divide by, so 0 is returned.
    if (servicesSize <= 0) {
      return 0;
    }

    int volumesSize = 0;
    // Only called when there are no unknown primaries, so every key is a real service.
    for (Object serviceUuid : volumesByService.keySet()) {
      volumesSize += volumesByService.get(serviceUuid).size();
    }

    return (double) volumesSize / servicesSize;
  }

  private static boolean isExcludedService(String serviceId) {
    return (serviceId.contains("dirdb") || serviceId.contains("registry-db"));
  }

}
