package com.peldavik.health.capacity;

import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.HEALTHMANAGER;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.POLICIESDATAMODEL;
import com.google.protobuf.ProtocolStringList;
import com.peldavik.systemstate.AbstractVolume;
import com.peldavik.systemstate.DeviceView;
import com.peldavik.systemstate.SystemState;
import com.peldavik.systemstate.TopologyListener;
import com.peldavik.metrics.Metric;
import com.peldavik.proto.DIRDATAMODEL.DeviceContent.ContentType;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice.Status;
import com.peldavik.proto.GLOBALCONFIGURATION.FailureDomainType;
import com.peldavik.proto.HEALTHMANAGER.HealthManagerStatus.Builder;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.POLICIESDATAMODEL.EcRedundancyDetailsPolicy.DistributionSchema;
import com.peldavik.proto.POLICIESDATAMODEL.FileRedundancyPolicy.Redundancy;
import com.peldavik.registry.database.accounting.PolicyView;
import com.peldavik.util.UnitFormatter;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Data structure and update logic to keep track of volumes grouped by their
 * device tags, and make corresponding capacity and health statistics available.
 */
public class DeviceGroupHealth implements TopologyListener {
  public static final String NOT_PREFIX = "~";

  /**
   * Metrics reported by this class.
   */
  private static final Metric USABLE_TOTAL_CAPACITY = new Metric(
      "/health/usable_total_capacity",
      Metrics.MetricDescription.Unit.BYTES,
      "Usable total capacity by device group");

  private static final Metric USABLE_FREE_CAPACITY = new Metric(
      "/health/usable_free_capacity",
      Metrics.MetricDescription.Unit.BYTES,
      "Usable free capacity by device group");

  private static final Metric USABLE_DEVICE_COUNT = new Metric(
      "/health/usable_device_count",
      Metrics.MetricDescription.Unit.NO_UNIT,
      "Usable devices by device group");

  private static final Metric TOO_FULL_FREE_PERCENTAGE = new Metric(
      "/health/device_group_too_full_free_percentage",
      Metrics.MetricDescription.Unit.NO_UNIT,
      "Free percentage by too-full device group");

  private static final String MSG_SINGLE_DEVICE_LOW_SPACE =
      "Devices grouped by %s have only %s " +
          "of usable free space left, which is not enough to regenerate " +
          "redundancy for a single defective device. Please add more devices " +
          "or tier out data.";

  private static final String MSG_DOMAIN_OUTAGE_LOW_SPACE =
      "Devices grouped by %s of failure domain type %s have only %s " +
          "of usable free space left, which is not enough to regenerate " +
          "redundancy for failure domain %s on outage. Please add more devices " +
          "or tier out data.";

  private static final String MSG_NAMED_DOMAIN_LOW_SPACE =
      "Devices grouped by %s of failure domain type %s and name %s have only %s " +
          "of usable free space left, which is not enough to regenerate " +
          "redundancy for a single defective device. Please add more devices " +
          "or tier out data.";

  private static final String MSG_NO_DISTINCT_TARGETS =
      "No files can be created for volume %s at devices grouped by %s, because there are not enough distinct targets " +
          "for failure domain type %s. Please add more devices or tier out data.";

  static final GLOBALCONFIGURATION.FailureDomainType RACK_DOMAIN_TYPE = GLOBALCONFIGURATION.FailureDomainType.RACK;
  private static final String MSG_DOMAIN_TOO_FEW_TARGETS =
      "Files created for volume %s at devices grouped by %s with failure domain type %s have not enough distinct " +
          "targets to recover from a single failing domain. " +
          "Please add more devices or tier out data.";

  private static final String MSG_DEVICE_TOO_FEW_TARGETS =
      "Files created for volume %s at devices grouped by %s have not enough distinct targets to recover from a single " +
          "device failure. Please add more devices or tier out data.";
  private static final String MSG_UNREPLICATED_UNSATISFIABLE =
      "The unreplicated files created for volume %s at devices grouped by %s, have the unsatisfiable failure domain " +
          "type '%s' requirement. Please change the policy configuration to place each replica on a different 'disk' " +
          "instead.";

  /**
   * Type of devices to report
   */
  private final DIRDATAMODEL.DeviceContent.ContentType contentType;
  /**
   * Groups of volumes, keyed by sets of required and (~negated) forbidden
   * device tags, each holding the volume uuids per policy.
   */
  private volatile Map<SortedSet<String>, Map<PolicyView, Set<String>>> tagGroups;
  /**
   * Groups of devices with access to capacity and health statistics.
   */
  volatile List<TagDeviceIndex> groups;

  public DeviceGroupHealth(DIRDATAMODEL.DeviceContent.ContentType contentType) {
    this.contentType = contentType;
  }

  public void resetMetrics() {
    USABLE_TOTAL_CAPACITY.clear();
    USABLE_FREE_CAPACITY.clear();
    USABLE_DEVICE_COUNT.clear();
    TOO_FULL_FREE_PERCENTAGE.clear();
  }

  /**
   * Initializes the groups of volumes and policies by device tags.
   *
   * @param state The system state, from which the volumes and their policies
   *              are read.
   */
  @Override
  public void collectGroups(SystemState state) {
    // Which devices fall into each of the volume groups is evaluated in
    // updateHealthMetrics().
    Map<SortedSet<String>, Map<PolicyView, Set<String>>> groupsByTags = new HashMap<>();
    for (AbstractVolume vol : state.getVolumes()) {
      PolicyView policy = vol.getPolicyRecord();
      SortedSet<String> tags = policy.hasFileTagBasedPlacement() ?
          buildTagSet(policy.getRequiredTags(), policy.getForbiddenTags()) :
          Collections.emptySortedSet();
      switch (policy.getAutomaticConstraints()) {
        case AUTOMATIC_HDD_SSD: {
          SortedSet<String> ssd = new TreeSet<>(tags);
          ssd.add("ssd");
          addToGroup(groupsByTags, ssd, vol.getUuid(), policy);
          SortedSet<String> hdd = new TreeSet<>(tags);
          hdd.add("hdd");
          addToGroup(groupsByTags, hdd, vol.getUuid(), policy);
          break;
        }
        default:
          addToGroup(groupsByTags, tags, vol.getUuid(), policy);
      }
    }
    this.tagGroups = groupsByTags;
  }

  /**
   * Assigns the devices to the tag groups collected by collectGroups(), merges
   * tag sets that match the same devices into one group, and publishes the
   * capacity metrics per group. Does nothing before collectGroups() ran.
   *
   * @param state The system state providing the devices.
   */
  public void updateHealthMetrics(SystemState state) {
    if (this.tagGroups == null) {
      return;
    }
    // Reads the volatile field once so that a concurrent collectGroups() cannot swap the map
    // halfway through this update.
    Map<SortedSet<String>, Map<PolicyView, Set<String>>> tagGroups = this.tagGroups;

    Map<SortedSet<String>, BitSet> devicesByTagSet = new HashMap<>();
    // The empty tag set matches all devices.
    BitSet allDevices = new BitSet();
    // Registered up front, so the merge loop below always sees an all-devices group, even when no
    // volume uses an empty tag set.
    devicesByTagSet.put(new TreeSet<>(), allDevices);
    for (DeviceView device : state.getDevices()) {
      // Devices without content of the reported type, and decommissioned devices, count toward no
      // group, not even the all-devices one.
      if (device.getContent(contentType) == null || device.getDeviceStatus() == DIRDATAMODEL.StorageDevice.Status.DECOMMISSIONED) {
        continue;
      }
      assert device.getDeviceId() > 0 && device.getDeviceId() < Integer.MAX_VALUE
          : "Invalid device id: " + device.getDeviceId();
      // Device ids serve as BitSet indexes, which must be non-negative ints; the assertion above
      // guards this narrowing cast.
      int deviceId = (int) device.getDeviceId();
      allDevices.set(deviceId);

      Collection<String> deviceTags = device.getTags();
      for (SortedSet<String> tagSet : tagGroups.keySet()) {
        boolean matched = true;
        // A device matches a tag set only if every positive tag is present and every '~' tag is
        // absent. An empty set matches every device.
        for (String tag : tagSet) {
          matched &= matchesTag(deviceTags, tag);
        }
        if (!matched) {
          continue;
        }
        // Tag sets matching no device never get an entry, so their volumes only appear through a
        // group merged under an equal device set.
        BitSet deviceIds = devicesByTagSet.get(tagSet);
        if (deviceIds == null) {
          deviceIds = new BitSet();
          devicesByTagSet.put(tagSet, deviceIds);
        }
        deviceIds.set(deviceId);
      }
    }
    List<TagDeviceIndex> groups = new ArrayList<>();
    // Tag sets selecting exactly the same devices collapse into one TagDeviceIndex. For example,
    // {ssd} and {fast, ssd} over devices {3, 7} become one group with two tag sets. HashMap order
    // decides which tag set comes first.
    for (Map.Entry<SortedSet<String>, BitSet> entry : devicesByTagSet.entrySet()) {
      SortedSet<String> keyTags = entry.getKey();
      BitSet deviceIds = entry.getValue();
      boolean added = false;
      for (TagDeviceIndex group : groups) {
        if (deviceIds.equals(group.getDeviceIds())) {
          // Merges the policies and volumes of this tag set into the group that already has the
          // same devices, so each set of devices is reported only once.
          group.mergeTagSets(keyTags, this.tagGroups.getOrDefault(keyTags, Collections.emptyMap()));
          added = true;
          break;
        }
      }
      if (!added) {
        groups.add(new TagDeviceIndex(
            contentType, keyTags, this.tagGroups.getOrDefault(keyTags, Collections.emptyMap()), deviceIds));
      }
    }

    Map<String, Double> usageCapacity = new TreeMap<>();
    Map<String, Double> freeCapacity = new TreeMap<>();
    Map<String, Double> deviceCount = new TreeMap<>();
    Map<String, Double> tooFullGroups = new TreeMap<>();
    for (TagDeviceIndex group : groups) {
      // Any tag set of a merged group selects the same bits, so the first one is enough to find
      // its devices.
      BitSet deviceIds = devicesByTagSet.get(group.getFirstTagSet());
      for (int deviceId = deviceIds.nextSetBit(0); deviceId >= 0; deviceId = deviceIds.nextSetBit(deviceId + 1)) {
        DeviceView device = state.getDevice(deviceId);
        // A device id set above may have no DeviceView by now; such ids are skipped.
        if (device != null) {
          group.addDevice(device);
        }
      }
      DeviceUsageStats onlineFreeStats = group.getStats(DeviceAvailability.ONLINE_AVAILABLE);
      long totalCapacity = onlineFreeStats.totalCapacity;
      // For example, a total of 10 TiB with 4 TiB used gives 6 TiB of usable free capacity.
      long freeCap = totalCapacity - onlineFreeStats.usedCapacity;

      // Metric keys are labels such as "tags=~hdd+ssd"; because the set is sorted, equal tag sets
      // always get the same key.
      String groupName = describeTags(group.getFirstTagSet());
      usageCapacity.put(groupName, (double) totalCapacity);
      freeCapacity.put(groupName, (double) freeCap);
      deviceCount.put(groupName, (double) onlineFreeStats.deviceCount);
      if (onlineFreeStats.hasLessFreeThanLargest()) {
        // Records the free fraction, not a percentage: 6 TiB free of 10 TiB is stored as 0.6. A
        // group with zero total capacity gives NaN here if the check above passes.
        tooFullGroups.put(groupName, freeCap / (double) totalCapacity);
      }
    }
    USABLE_TOTAL_CAPACITY.setValues(usageCapacity);
    USABLE_FREE_CAPACITY.setValues(freeCapacity);
    USABLE_DEVICE_COUNT.setValues(deviceCount);
    TOO_FULL_FREE_PERCENTAGE.setValues(tooFullGroups);

    // Published only once every group is filled with devices, so readers of the volatile field
    // never see a half-built list.
    this.groups = groups;
  }

  /**
   * Adds a health reason for each group whose policies cannot be satisfied by
   * enough distinct targets, or whose free space does not suffice to regenerate
   * redundancy.
   */
  public void appendHealthReasons(HEALTHMANAGER.HealthManagerStatus.Builder statusBuilder) {
    for (TagDeviceIndex group : getGroups()) {
      for (PolicyView policy : group.getPolicyKeys()) {
        // Policies without file redundancy are not checked for targets at all.
        if (!policy.hasFileRedundancy()) {
          continue;
        }
        String volumeNames = summarizeTags(group.getPolicyValues(policy));
        // A policy mapped to no volume uuids gets no reason.
        if (volumeNames.isEmpty()) {
          continue;
        }
        GLOBALCONFIGURATION.FailureDomainType failureDomainType = policy.getFailureDomain();
        int replicaCount;
        int totalReplicas;
        if (policy.getRedundancy() == POLICIESDATAMODEL.FileRedundancyPolicy.Redundancy.REPLICATION) {
          replicaCount = policy.getReplicationRedundancyDetails().getReplicationFactor();
          totalReplicas = replicaCount;
          // A failure domain type with fewer than three replicas makes the policy unsatisfiable.
          // The target checks below still run for it.
          if (replicaCount < 3 && failureDomainType != null) {
            statusBuilder.addSystemHealthReason(
                String.format(MSG_UNREPLICATED_UNSATISFIABLE, volumeNames, describeTagSets(group.getTagSets()),
                    policy.getPlacementTypeProto()));
          }
        } else if (policy.getRedundancy() == POLICIESDATAMODEL.FileRedundancyPolicy.Redundancy.AUTO_WRITE_SEQUENTIAL) {
          // On ssd-tagged groups, or without EC details, AUTO_WRITE_SEQUENTIAL is checked like
          // replication.
          if (group.containsTag("ssd") || !policy.hasEcRedundancyDetails()) {
            replicaCount = policy.getReplicationRedundancyDetails().getReplicationFactor();
            totalReplicas = replicaCount;
            if (replicaCount < 3 && failureDomainType != null) {
              statusBuilder.addSystemHealthReason(
                  String.format(MSG_UNREPLICATED_UNSATISFIABLE, volumeNames, describeTagSets(group.getTagSets()),
                      policy.getPlacementTypeProto()));
            }
          } else {
            final POLICIESDATAMODEL.EcRedundancyDetailsPolicy.DistributionSchema distributionSchema = policy
                .getEcRedundancyDetails().getDistributionSchema();
            // For example, 4 data and 2 coding stripes give ceilDiv(4, 2) = 3 required distinct
            // targets and 6 in total.
            replicaCount = ceilDiv(distributionSchema.getDataStripeCount(),
                distributionSchema.getCodingStripeCount());
            totalReplicas = distributionSchema.getDataStripeCount() + distributionSchema.getCodingStripeCount();
          }
        } else { // must be EC
          assert policy.getRedundancy() == POLICIESDATAMODEL.FileRedundancyPolicy.Redundancy.EC;
          final POLICIESDATAMODEL.EcRedundancyDetailsPolicy.DistributionSchema distributionSchema = policy
              .getEcRedundancyDetails().getDistributionSchema();
          replicaCount = ceilDiv(distributionSchema.getDataStripeCount(), distributionSchema.getCodingStripeCount());
          totalReplicas = distributionSchema.getDataStripeCount() + distributionSchema.getCodingStripeCount();
        }
        // Counts non-full devices that are online, whether or not they are available.
        int nonFullDeviceCount = group.getStats(DeviceAvailability.ONLINE_AVAILABLE).getNonFullDeviceCount()
            + group.getStats(DeviceAvailability.ONLINE_UNAVAILABLE).getNonFullDeviceCount();
        // Without a failure domain type, every non-full device counts as a distinct target;
        // otherwise each online domain counts as one.
        int targetCount = failureDomainType == null ? nonFullDeviceCount :
            group.getDomainStats(failureDomainType).countOnlineDomains();
        // The three checks are exclusive and ordered by severity, so each policy adds at most one
        // target-related reason.
        if (targetCount < replicaCount) {
          statusBuilder.addSystemHealthReason(String.format(MSG_NO_DISTINCT_TARGETS, volumeNames,
              describeTagSets(group.getTagSets()), policy.getPlacementTypeProto()));
        } else if (replicaCount == targetCount &&
            (failureDomainType == null || failureDomainType.getNumber() < RACK_DOMAIN_TYPE.getNumber())) {
          statusBuilder.addSystemHealthReason(String.format(MSG_DOMAIN_TOO_FEW_TARGETS, volumeNames,
              describeTagSets(group.getTagSets()), policy.getPlacementTypeProto()));
        } else if (nonFullDeviceCount <= totalReplicas) {
          statusBuilder.addSystemHealthReason(String.format(MSG_DEVICE_TOO_FEW_TARGETS, volumeNames,
              describeTagSets(group.getTagSets())));
        }
      }
      final DeviceUsageStats onlineFreeStats = group.getStats(DeviceAvailability.ONLINE_AVAILABLE);
      // The single-device space check has priority. Domain checks run only when it passes, and at
      // most one domain reason is added per group.
      if (onlineFreeStats.hasLessFreeThanLargest()) {
        statusBuilder.addSystemHealthReason(String.format(MSG_SINGLE_DEVICE_LOW_SPACE,
            describeTagSets(group.getTagSets()), UnitFormatter.formatBinaryBytes(onlineFreeStats.getFreeSpace())));
      } else {
        // Domain types are tried in enum order. The first type that has an outage or a too-full
        // domain ends the search.
        for (GLOBALCONFIGURATION.FailureDomainType type : GLOBALCONFIGURATION.FailureDomainType.values()) {
          FailureDomainStats domainStats = group.getDomainStats(type);
          final Map.Entry<String, UsageStats> outageDomainEntry = domainStats.findOutageDomain();
          if (outageDomainEntry != null) {
            statusBuilder.addSystemHealthReason(String.format(MSG_DOMAIN_OUTAGE_LOW_SPACE,
                describeTagSets(group.getTagSets()), type, UnitFormatter
                .formatBinaryBytes(outageDomainEntry.getValue().getFreeSpace()), outageDomainEntry.getKey()));
            break;
          }
          final Map.Entry<String, UsageStats> tooFullEntry = domainStats.findTooFullDomain();
          if (tooFullEntry != null) {
            statusBuilder.addSystemHealthReason(String.format(MSG_NAMED_DOMAIN_LOW_SPACE,
                describeTagSets(group.getTagSets()), type, tooFullEntry.getKey(),
                UnitFormatter.formatBinaryBytes(tooFullEntry.getValue().getFreeSpace())));
            break;
          }
        }
      }
    }
  }

  public List<TagDeviceIndex> getGroups() {
    // Before the first updateHealthMetrics() run, callers get an empty list, not null.
    if (groups == null) {
      return Collections.emptyList();
    }
    return groups;
  }

  public Map<String, String> getGroupDescriptions() {
    if (groups == null) {
      return Collections.emptyMap();
    }
    Map<String, String> descriptions = new TreeMap<>();
    for (TagDeviceIndex group : groups) {
      descriptions.put(group.getFirstTagSet().toString(), group.toString());
    }
    return descriptions;
  }

  public String getReport() {
    if (groups == null) {
      return "Not run yet";
    }
    StringBuilder report = new StringBuilder();
    for (TagDeviceIndex group : groups) {
      report.append(group).append("\n");
    }
    return report.toString();

  }

  /**
   * Returns the live map of the last collectGroups() run, or null before it.
   */
  Map<SortedSet<String>, Map<PolicyView, Set<String>>> getTagGroups() {
    return tagGroups;
  }

  /**
   * Rounds the division (dividend + divisor) / divisor up to the next integer.
   *
   * @param dividend First argument to the division.
   * @param divisor  Second argument to the division.
   * @return The ceiling of (dividend + divisor) / divisor.
   */
  static int ceilDiv(int dividend, int divisor) {
    // The negated floorDiv rounds up. For example, ceilDiv(4, 2) = ceil(6 / 2) = 3, and ceilDiv(5,
    // 3) = ceil(8 / 3) = 3.
    return -Math.floorDiv(-(dividend + divisor), divisor);
  }

  /**
   * Adds a volume uuid for its policy to the group of the given tag set.
   *
   * @param groupsByTags Target to which the entry is added
   * @param tags   Required (positive) and forbidden (~negated) tags.
   * @param uuid   Added volume uuid.
   * @param policy Existing policy object
   */
  private static void addToGroup(Map<SortedSet<String>, Map<PolicyView, Set<String>>> groupsByTags,
      SortedSet<String> tags, String uuid, PolicyView policy) {
    Map<PolicyView, Set<String>> uuids = groupsByTags.get(tags);
    if (uuids == null) {
      uuids = new HashMap<>();
      groupsByTags.put(tags, uuids);
    }
    addUuid(uuids, uuid, policy);
  }

  /**
   * Adds a volume uuid to the uuids of the given policy.
   *
   * @param uuids Target map to which the entry is added.
   * @param uuid  Added volume uuid.
   * @param policy Existing policy object
   */
  private static void addUuid(Map<PolicyView, Set<String>> uuids, String uuid, PolicyView policy) {
    Set<String> uuidSet = uuids.get(policy);
    if (uuidSet == null) {
      uuidSet = new TreeSet<>();
      uuids.put(policy, uuidSet);
    }
    uuidSet.add(uuid);
  }

  /**
   * Describes a sorted set of target tags as a label with the tags joined by
   * '+'. Negated tags keep their '~' prefix.
   *
   * @param tags All positive and all negated tags in a SortedSet. Sort order
   *             is observed in the description, so that the same tags as a set
   *             receive an identical label.
   * @return    A tags=... label, tags=ALL for an empty set.
   */
  private static String describeTags(SortedSet<String> tags) {
    if (tags.isEmpty()) {
      return "tags=ALL";
    }
    return "tags=" + String.join("+", tags);
  }

  /**
   * @param tags      The tags of the candidate device.
   * @param targetTag The next target tag, or its not-(~)tag.
   * @return tag availability for an overall target-tag set match.
   */
  private static boolean matchesTag(Collection<String> tags, String targetTag) {
    // A '~' tag matches when the device lacks the tag that follows the prefix.
    if (targetTag.startsWith(NOT_PREFIX)) {
      return !tags.contains(targetTag.substring(1));
    }
    return tags.contains(targetTag);
  }

  /**
   * Combines required and forbidden tags into one tag set, with a '~' prefix
   * on each forbidden tag.
   *
   * @param includeTags target/required tags of a volume or policy
   * @param excludeTags not-tags, i.e. forbidden tags, to add with individual '~'
   *                    prefixes to the target tag set
   * @return A String set of all text tags in this file tag set.
   */
  private static SortedSet<String> buildTagSet(ProtocolStringList includeTags, ProtocolStringList excludeTags) {
    SortedSet<String> tags = new TreeSet<>();
    for (String tag : includeTags) {
      // A required tag must not carry the '~' prefix, or it would be read as forbidden when
      // matching.
      assert !tag.startsWith(NOT_PREFIX) : "invalid device tag " + tag;
      tags.add(tag);
    }
    for (String tag : excludeTags) {
      assert !tag.startsWith(NOT_PREFIX) : "invalid device tag " + tag;
      tags.add(NOT_PREFIX + tag);
    }
    return tags;
  }

  /**
   * Summarizes a set of names as its first entry and the count of the others.
   *
   * @param tags The names to summarize, e.g. volume uuids.
   * @return An empty string for an empty set, otherwise the summary.
   */
  private static String summarizeTags(Set<String> tags) {
    if (tags.isEmpty()) {
      return "";
    }
    if (tags.size() == 1) {
      return tags.iterator().next();
    }
    // For example, {a, b, c} becomes "a and 2 other"; the set's iteration order picks the name
    // shown.
    return tags.iterator().next() + " and " + (tags.size() - 1) + " other";
  }

  static String describeTagSets(List<SortedSet<String>> tagSets) {
    // A group made only of the empty tag set is reported as covering all devices.
    if (tagSets.isEmpty() || (tagSets.size() == 1 && tagSets.get(0).isEmpty())) {
      return "'no tag restriction (all devices)'";
    }
    StringBuilder buffer = new StringBuilder();
    for (SortedSet<String> tags : tagSets) {
      // Empty tag sets are left out of a merged group's label, so only the restricting tag sets
      // are listed.
      if (tags.isEmpty()) {
        continue;
      }
      if (buffer.length() == 0) {
        buffer.append("tags '");
      } else {
        buffer.append(" or ");
      }
      // Turns "~hdd" into "_not_ hdd" for readable health messages.
      buffer.append(String.join(", ", tags).replaceAll("~", "_not_ "));
    }
    buffer.append("'");
    return buffer.toString();
  }
}
