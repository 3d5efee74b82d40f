/*
 * Plans metadata replica placement for volumes against the cluster's current device list. Each
 * public call builds a fresh PlacementState from the device directory and the given volumes. It
 * wraps that state in a CandidateSource and a ReplicaPlacer driven by an ordered comparator chain,
 * then changes the state step by step with assign and unassign so every later selection sees the
 * earlier ones. planPlacements runs removals, additions, take-backs of removals and optional
 * relocations, then turns the outcome into one sorted, balanced correction list per volume. The
 * device cache is the only state kept between calls: new replica sets and ADD entries mark devices
 * in it, and every placer reads it.
 */
package com.peldavik.registry.placement;

import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.peldavik.common.placement.CorrectionStatus;
import com.peldavik.common.placement.CorrectionType;
import com.peldavik.constants.DoubleConstant;
import com.peldavik.constants.LongConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

/**
 * Picks metadata devices for new volumes, plans corrections to existing replica sets, and assigns
 * primary devices.
 */
public class PlacementService {
  /**
   * Incremented once for each replica set request that ends short of its replication factor, just
   * before the NOT_ENOUGH_RESOURCES error is thrown.
   */
  private static final com.peldavik.metrics.Counter2 noSuitableDeviceMetric =
      new com.peldavik.metrics.Counter2("/volume/placement/no_suitable_device", Metrics.MetricDescription.Unit.NO_UNIT, "Unsuccessful volume placements due to missing or insufficient suitable metadata devices");
  /**
   * Passed to every ReplicaPlacer built here; the default works out to 1024 * 1024 * 1024 =
   * 1,073,741,824 bytes.
   */
  public static final LongConstant minFreeCapacity =
      new LongConstant("registry.metadataDevice.minFreeCapacity", 1024L * 1024 * 1024); // 1 GB
  /**
   * Deviance argument of the first utilization comparator in the placement chain; the final
   * tie-break comparator uses a fixed 0.01 instead.
   */
  private static final DoubleConstant equalUtilizationDeviance =
      new DoubleConstant("registry.placement.equalUtilizationDeviance", 0.10);
  /**
   * Threshold argument of that same comparator, visible to the package unlike the deviance; the
   * tie-break comparator passes 0.0 here.
   */
  static final DoubleConstant utilizationAboveThreshold =
      new DoubleConstant("registry.placement.deviceUtilizationConsideredAbove", 0.50);
  /**
   * Source of the device directory, read again at the start of each call so every plan uses the
   * current device list.
   */
  private final com.peldavik.common.device.ClusterContext cluster;
  private final PlacementStatusPage statusPage;
  /**
   * Only handed on to PlacementContext when primary devices are chosen.
   */
  private final com.peldavik.monitoring2.MetricGauge deviceEvents;
  /**
   * Shared by every ReplicaPlacer this service creates and updated with markUsed after each
   * successful selection, so placements made in separate calls see each other's load.
   */
  private final com.peldavik.common.placement.rules.DeviceCache deviceCache;

  public PlacementService(com.peldavik.common.device.ClusterContext cluster,
      PlacementStatusPage statusPage, com.peldavik.monitoring2.MetricGauge deviceEvents) {
    this.cluster = cluster;
    this.statusPage = statusPage;
    this.deviceEvents = deviceEvents;
    // Created per service instance, so two PlacementService objects keep separate load marks.
    deviceCache = new com.peldavik.common.placement.rules.DeviceCache();
  }

  /**
   * Maps each device record through DeviceUsageFunction into a list of the same length and order.
   */
  private static Collection<DeviceUsage> toDevices(Collection<com.peldavik.common.device.DeviceInfo> input) {
    return input.stream().map(new DeviceUsageFunction()).collect(Collectors.toList());
  }

  /**
   * Comparators are applied in list order, so decommissioning outranks utilization, which outranks
   * overload; the last comparator breaks ties with a 1% deviance.
   */
  private static List placementComparators(PlacementState state) {
    // Built per call because the decommissioning and overload comparators are bound to the given
    // state object.
    return Arrays.asList(DecommissioningRelocator.forPlacement(state),
        UtilizationComparators.byUtilization(equalUtilizationDeviance.get(),
            utilizationAboveThreshold.get()),
        OverloadedRelocator.forPlacement(state),
        UtilizationComparators.byUtilization(0.01, 0.0));
  }

  /**
   * Handed to CorrectionPlanner, which sorts candidates with them to choose which surplus replica
   * to drop.
   */
  private static List correctionComparators(PlacementState state) {
    return Arrays.asList(DecommissioningRelocator.forCorrection(state),
        UtilizationComparators.forCorrection(), OverloadedRelocator.forCorrection(state));
  }

  /**
   * Returns the device ids of the volume's metadata replicas. If the volume has none yet, they are
   * chosen and assigned here; otherwise the given ids are only checked to exist. On success every
   * returned device is marked used in the cache, and a shortfall throws NOT_ENOUGH_RESOURCES after
   * logging and counting it.
   */
  public Collection<Long> createMetadataReplicaSet(
      Collection<VolumePlacement> allVolumes, VolumePlacement volume) throws ErrorResponseException {
    // Checked only when the JVM runs with assertions enabled.
    assert volume.getReplicationFactor() > 0 : "Volume \"" + volume.getVolumeName()
        + "\" has an invalid replication factor of "
        + Integer.toString(volume.getReplicationFactor()) + ".";
    // Ids already given on the volume are checked for existence rather than placed again.
    Collection<Long> replicaSet = Sets.newHashSet(volume.getReplicaDeviceIds());
    // Fetched once and reused at the end to look up the returned ids for the cache.
    com.peldavik.common.device.DeviceDirectory deviceDirectory = cluster.getDeviceDirectory();
    if (replicaSet.isEmpty()) {
      // Guava's uniqueIndex throws IllegalArgumentException if two devices share an id.
      ImmutableMap<Long, DeviceUsage> deviceMap =
          Maps.uniqueIndex(toDevices(deviceDirectory.getDevices()), DeviceFunctions.byDeviceId);
      // The state holds all volumes, not just this one, so the selector sees how loaded each
      // device already is.
      PlacementState state = new PlacementState(allVolumes, deviceMap);
      CandidateSource index = new CandidateSource(state);
      ReplicaPlacer selector = new ReplicaPlacer(index, deviceCache, placementComparators(state),
          minFreeCapacity.get());
      // Stops once the selector finds no more devices; any shortfall is reported below rather than
      // looped on.
      while (volume.isUnderReplicated()) {
        DeviceUsage device = selector.selectDevice(state.getDevices(), volume);
        if (device == null) {
          break;
        }
        // Assigning through the state, rather than only collecting ids, lets the next selectDevice
        // call see this device as taken; the volume's id list read after the loop is what gets
        // returned.
        state.assign(volume, device);
      }
      replicaSet.addAll(volume.getReplicaDeviceIds());
      // Recorded before the shortfall check, so an incomplete selection still reaches the status
      // page.
      statusPage.recordSelection(volume, state.getDevices(), replicaSet);
      // Example: factor 3 with two devices found gives 1 missing, the single-device message and
      // NOT_ENOUGH_RESOURCES.
      int missingReplicaCount = volume.getReplicationFactor() - replicaSet.size();
      if (missingReplicaCount > 0) {
        StringBuilder errorReport = new StringBuilder();
        errorReport.append("Failed to create metadata replica set for new volume \"");
        errorReport.append(volume.getVolumeName());
        errorReport.append("\". ");
        if (!replicaSet.isEmpty()) {
          errorReport.append("Usable metadata devices: ");
          errorReport.append(Arrays.toString(replicaSet.toArray()));
          errorReport.append(" ");
        }
        if (missingReplicaCount > 1) {
          errorReport.append(missingReplicaCount);
          errorReport.append(" metadata devices are missing for the replica set. ");
        } else {
          errorReport.append("1 metadata device is missing for the replica set. ");
        }
        errorReport.append("Please check the policy rules that apply to this volume");
        errorReport.append(" and metadata device availability, tags, failure domains "
            + "and utilizations.");
        String report = errorReport.toString();
        // Logged and counted here, before the throw, so each failed request shows up in both the
        // log and the metric.
        Logging.logMessage(Logging.LEVEL_WARN, this, report);
        noSuitableDeviceMetric.increment(1.0);
        throw new ErrorResponseException(RPC.ErrorType.NOT_ENOUGH_RESOURCES, report);
      }
    } else {
      // Only ids the directory knows come back, and the hash set has already collapsed repeated
      // ids, so a shorter list means some given id is unknown; Preconditions then throws
      // IllegalArgumentException rather than ErrorResponseException.
      Collection<DeviceUsage> devices =
          toDevices(deviceDirectory.getDevices(replicaSet));
      // Every given id must resolve to a known device, otherwise the call fails.
      Preconditions.checkArgument(replicaSet.size() == devices.size(),
          "From the given device ids " + Arrays.toString(replicaSet.toArray()) + " only the device "
              + Arrays.toString(devices.toArray()) + " could be found.");
      // Recorded the same way as a fresh selection, with the looked-up devices in place of the
      // full device list.
      statusPage.recordSelection(volume, devices, replicaSet);
    }
    // Chosen devices are recorded in the load tracker so later selections in this service see
    // their new load.
    for (com.peldavik.common.device.DeviceInfo device : deviceDirectory.getDevices(replicaSet)) {
      // Reached only when nothing was thrown, so a failed request leaves the cache unchanged.
      deviceCache.markUsed(device);
    }
    // A HashSet, so the ids come back in no particular order.
    return replicaSet;
  }

  /**
   * Plans corrections for every given volume without changing the caller's objects. Planning runs
   * on copies, and the returned map is keyed by the original volumes. Relocations are planned only
   * when createCorrections is true.
   */
  public Map<VolumePlacement, com.peldavik.common.placement.CorrectionList> planPlacements(
      Collection<VolumePlacement> allVolumes, boolean createCorrections) {
    // Keys are copies that the state will change; values are the caller's originals, used only as
    // result keys and for their current replica count.
    TreeMap<VolumePlacement, VolumePlacement> indexed = indexByVolume(allVolumes);
    com.peldavik.common.device.DeviceDirectory deviceDirectory = cluster.getDeviceDirectory();
    ImmutableMap<Long, DeviceUsage> deviceMap =
        Maps.uniqueIndex(toDevices(deviceDirectory.getDevices()), DeviceFunctions.byDeviceId);
    PlacementState state = new PlacementState(indexed.keySet(), deviceMap);
    CandidateSource index = new CandidateSource(state);
    ReplicaPlacer selector = new ReplicaPlacer(index, deviceCache, placementComparators(state),
        minFreeCapacity.get());
    // Removals are planned before additions so the selector sees the reduced replica sets.
    ArrayListMultimap<VolumePlacement, com.peldavik.common.placement.CorrectionEntry> corrections =
        collectCorrections(indexed.keySet(), state, index);
    Multimap<VolumePlacement, com.peldavik.common.placement.CorrectionEntry> additions =
        collectAdditions(indexed.keySet(), state, index, selector);
    // Entries moved here leave the corrections map, because selectAdditions removes them through a
    // live view of it.
    ArrayListMultimap<VolumePlacement, com.peldavik.common.placement.CorrectionEntry> selectedAdditions =
        selectAdditions(state, corrections);
    // With createCorrections false, removal and addition entries are still returned; only the
    // relocation moves are left out.
    if (createCorrections) {
      applyRelocations(state, selector, corrections, additions);
    }
    Map<VolumePlacement, com.peldavik.common.placement.CorrectionList> updates =
        buildResults(indexed, additions, corrections, selectedAdditions);
    // Runs after the results are built, so only entries that made it into a correction list mark
    // devices in the cache.
    applyResults(state, updates, deviceDirectory);
    return updates;
  }

  /**
   * Lombok's SneakyThrows lets the checked ErrorResponseException below leave the method without a
   * throws clause.
   */
  @SneakyThrows
  public Map<VolumePlacement, Long> findPrimaryDevices(Collection<VolumePlacement> onVolumes) {
    // Volumes are looked up by UUID; if two share a UUID, the later one replaces the earlier in
    // this index.
    Map<String, VolumePlacement> index = Maps.newHashMapWithExpectedSize(onVolumes.size());
    for (VolumePlacement v : onVolumes)
      index.put(v.getVolumeUuid(), v);
    // Built from cluster.getDevices() directly, not from the device directory used by the other
    // methods.
    Map<Long, DeviceUsage> deviceMap =
        Maps.uniqueIndex(toDevices(cluster.getDevices()), DeviceFunctions.byDeviceId);
    PlacementContext context = new PlacementContext(index, deviceMap, deviceEvents);
    // Any volume whose primary device is unknown fails the whole call with ENTITY_NOT_FOUND before
    // any relocation is planned.
    if (!context.hasNoUnknownPrimaries()) {
      String error = "The primary device services of the following volumes are unknown: "
          + Arrays.toString(context.getUnknownPrimaryVolumes().toArray());
      throw new ErrorResponseException(RPC.ErrorType.ENTITY_NOT_FOUND, error);
    }
    List<RelocationPlan> relocations = Lists.newArrayList();
    // The loop ends only when the planner returns null, so it relies on each applied relocation
    // leaving less to move.
    RelocationPlanner planner = new RelocationPlanner();
    RelocationPlan relocation;
    // Relocations are applied to the context one at a time so each plan sees the effect of the
    // earlier ones.
    while ((relocation = planner.planRelocation(context, deviceMap)) != null) {
      relocations.add(relocation);
      context.applyRelocation(relocation);
    }
    Map<VolumePlacement, Long> result = Maps.newHashMapWithExpectedSize(onVolumes.size());
    // Starts from each volume's current primary; a volume whose primary id is missing from the
    // device map gets no entry unless a relocation supplies one.
    for (VolumePlacement v : onVolumes) {
      DeviceUsage d = deviceMap.get(v.getPrimaryReplicaDeviceId());
      if (d != null)
        result.put(v, d.getDeviceId());
    }
    // Relocations override the current primary for their volumes.
    for (RelocationPlan plan : relocations) {
      // If several plans name the same volume, the last one wins because put replaces the value.
      result.put(plan.getVolume(), plan.getDevice().getDeviceId());
    }
    return result;
  }

  /**
   * Orders volume copies with VolumeOrder. If it ranks two volumes equal, the TreeMap keeps the
   * first copy as key and the later original as its value, so only one of them is planned.
   */
  private TreeMap<VolumePlacement, VolumePlacement>
      indexByVolume(Collection<VolumePlacement> allVolumes) {
    Comparator volumeOrder = volumeOrder();
    TreeMap<VolumePlacement, VolumePlacement> indexed = new TreeMap(volumeOrder);
    for (VolumePlacement volume : allVolumes) {
      VolumePlacement copy = VolumePlacement.copyOf(volume);
      indexed.put(copy, volume);
    }
    return indexed;
  }

  private Comparator volumeOrder() {
    return new VolumeOrder(this);
  }

  private ArrayListMultimap<VolumePlacement, com.peldavik.common.placement.CorrectionEntry>
      collectCorrections(Set<VolumePlacement> volumes, PlacementState state, CandidateSource index) {
    ArrayListMultimap<VolumePlacement, com.peldavik.common.placement.CorrectionEntry> corrections =
        ArrayListMultimap.create();
    // One planner for all volumes, reading the same state that the loop below changes.
    CorrectionPlanner planner = new CorrectionPlanner(index, state, correctionComparators(state));
    for (VolumePlacement volume : volumes) {
      // Each correction is applied to state at once, so the next call to planCorrection sees one
      // replica fewer and the loop ends when nothing more is to be removed.
      for (Correction correction = planner.planCorrection(volume); correction != null; correction =
          planner.planCorrection(volume)) {
        assert correction.getType() != com.peldavik.common.placement.CorrectionType.ADD
            : "Unexpected ADD correction.";
        corrections.put(volume,
            new com.peldavik.common.placement.CorrectionEntry(correction.getType(), correction
                .getDevice().getDeviceId()));
        DeviceUsage targetDevice = correction.getDevice();
        // Without this unassign, planCorrection would see the same replica again and return the
        // same correction without end.
        state.unassign(volume, targetDevice);
      }
    }
    return corrections;
  }

  private Multimap<VolumePlacement, com.peldavik.common.placement.CorrectionEntry> collectAdditions(
      Set<VolumePlacement> volumes, PlacementState state, CandidateSource index,
      ReplicaPlacer selector) {
    Multimap<VolumePlacement, com.peldavik.common.placement.CorrectionEntry> additions =
        ArrayListMultimap.create();
    for (VolumePlacement volume : volumes) {
      DeviceUsage device = selector.selectDevice(state.getDevices(), volume);
      // Keeps adding devices until the selector returns null, assigning each so it is not picked
      // twice.
      for (; device != null; device = selector.selectDevice(state.getDevices(), volume)) {
        additions.put(volume, new com.peldavik.common.placement.CorrectionEntry(
            com.peldavik.common.placement.CorrectionType.ADD, device.getDeviceId()));
        // Without the assign, the selector could return the same device again and the loop would
        // not end.
        state.assign(volume, device);
      }
    }
    return additions;
  }

  /**
   * While a volume is under-replicated, corrections are taken back from the end of its sorted list
   * and their devices reassigned; an unrecoverable delete stops this, as that replica cannot be
   * kept.
   */
  ArrayListMultimap<VolumePlacement, com.peldavik.common.placement.CorrectionEntry> selectAdditions(
      PlacementState state,
      ArrayListMultimap<VolumePlacement, com.peldavik.common.placement.CorrectionEntry> corrections) {
    ArrayListMultimap<VolumePlacement, com.peldavik.common.placement.CorrectionEntry> selected =
        ArrayListMultimap.create();
    for (VolumePlacement volume : state.getVolumes()) {
      // Guava's get returns a live list view, so the sort and the iterator removal below change
      // the corrections multimap itself.
      List<com.peldavik.common.placement.CorrectionEntry> volumeCorrections = corrections.get(volume);
      // Sorted by CorrectionEntry's natural order; walking from the end takes back the last
      // entries in that order first.
      Collections.<com.peldavik.common.placement.CorrectionEntry>sort(volumeCorrections);
      ListIterator<com.peldavik.common.placement.CorrectionEntry> itr = volumeCorrections
          .listIterator(volumeCorrections.size());
      while (itr.hasPrevious() && volume.isUnderReplicated()) {
        com.peldavik.common.placement.CorrectionEntry addition = itr.previous();
        // Stops at the first unrecoverable delete met from the end, even if entries before it
        // could still be taken back.
        if (addition.getAction() == CorrectionType.UNRECOVERABLE_DELETE) {
          break;
        }
        itr.remove();
        // Assigning the device again counts the kept replica toward isUnderReplicated on the next
        // pass.
        state.assign(volume, addition.getTargetDeviceId());
        selected.put(volume, addition);
      }
    }
    return selected;
  }

  private void applyRelocations(PlacementState state, ReplicaPlacer selector,
      ArrayListMultimap<VolumePlacement, com.peldavik.common.placement.CorrectionEntry> corrections,
      Multimap<VolumePlacement, com.peldavik.common.placement.CorrectionEntry> additions) {
    // Steps run in this order and each runs until it finds no more relocations; every move becomes
    // a DELETE on the source plus an ADD on the target.
    List<PlacementStep> steps =
        Arrays.<PlacementStep>asList(new OverloadedRelocator(state, selector),
            new DrainingRelocator(state, selector), new ExcludedRelocator(state, selector),
            new DecommissioningRelocator(state, selector));
    for (PlacementStep step : steps) {
      Relocation relocation = step.findRelocation();
      for (; relocation != null; relocation = step.findRelocation()) {
        corrections.put(relocation.getVolume(),
            new com.peldavik.common.placement.CorrectionEntry(
                com.peldavik.common.placement.CorrectionType.DELETE, relocation.getSource()
                .getDeviceId()));
        additions.put(relocation.getVolume(),
            new com.peldavik.common.placement.CorrectionEntry(
                com.peldavik.common.placement.CorrectionType.ADD, relocation.getTarget()
                .getDeviceId()));
        // The source is unassigned and the target assigned before the next findRelocation, so each
        // step sees the move it just made.
        state.unassign(relocation.getVolume(), relocation.getSource());
        state.assign(relocation.getVolume(), relocation.getTarget());
      }
    }
  }

  /**
   * Keys each result by the caller's original volume while the status comes from the copy that
   * holds every planned change; removeAdditions are the entries taken back by selectAdditions.
   */
  private Map<VolumePlacement, com.peldavik.common.placement.CorrectionList> buildResults(
      TreeMap<VolumePlacement, VolumePlacement> indexed,
      Multimap<VolumePlacement, com.peldavik.common.placement.CorrectionEntry> additions,
      Multimap<VolumePlacement, com.peldavik.common.placement.CorrectionEntry> corrections,
      Multimap<VolumePlacement, com.peldavik.common.placement.CorrectionEntry> removeAdditions) {
    Map<VolumePlacement, com.peldavik.common.placement.CorrectionList> result =
        Maps.newHashMapWithExpectedSize(indexed.size());
    for (Map.Entry<VolumePlacement, VolumePlacement> e : indexed.entrySet()) {
      VolumePlacement spcCopy = e.getKey();
      VolumePlacement spc = e.getValue();
      CorrectionStatus status = CorrectionStatus.OK;
      // Status checks go from most to least severe; the first matching status wins.
      if (spcCopy.isBelowMajority()) {
        status = CorrectionStatus.QUORUM_VIOLATED;
      } else if (spcCopy.isUnderReplicated()) {
        status = CorrectionStatus.UNMATCHED_REPLICATION_FACTOR;
      } else if (!removeAdditions.get(spcCopy).isEmpty()) {
        // A non-empty take-back list means removals were planned but kept so the volume would not
        // fall short of replicas.
        status = CorrectionStatus.PLACEMENT_VIOLATED;
      } else if (!corrections.get(spcCopy).isEmpty() || !additions.get(spcCopy).isEmpty()) {
        status = CorrectionStatus.CORRECTABLE;
      }
      List<com.peldavik.common.placement.CorrectionEntry> schedule =
          com.peldavik.common.placement.CorrectionList.mergeChanges(corrections.get(spcCopy), additions
              .get(spcCopy));
      Collections.<com.peldavik.common.placement.CorrectionEntry>sort(schedule);
      // The starting count comes from the original volume, whose replica list still holds the
      // devices from before planning, and the target from the copy's replication factor.
      List<com.peldavik.common.placement.CorrectionEntry> balancedSchedule =
          balanceReplicaChanges(spc.getReplicaDeviceIds().size(), spcCopy.getReplicationFactor(),
              schedule);
      result.put(spc, new com.peldavik.common.placement.CorrectionList(balancedSchedule, status, false));
    }
    return result;
  }

  /**
   * Reorders the schedule so the replica count stays at least one, doing deletes only while above
   * target and adds otherwise; metadata and unrecoverable deletes always go first in list order.
   */
  static List<com.peldavik.common.placement.CorrectionEntry> balanceReplicaChanges(int currentReplicaCount,
      int targetReplicaCount, List<com.peldavik.common.placement.CorrectionEntry> schedule) {
    // This first pass only totals the schedule for the assertions and changes nothing; for
    // example, 2 replicas with [ADD y, DELETE x] go to 3 and back to 2, which stays within a
    // target of 3.
    int plannedCount = currentReplicaCount;
    for (int i = 0; i < schedule.size(); i++) {
      assert plannedCount > 0 : "Replica count goes below one "
          + Integer.toString(currentReplicaCount) + " " + schedule;
      com.peldavik.common.placement.CorrectionEntry change = schedule.get(i);
      switch (change.getAction()) {
        case METADATA_DELETE:
        case UNRECOVERABLE_DELETE:
        case DELETE:
          plannedCount--;
          break;
        case ADD:
          plannedCount++;
          break;

        default:
          assert false;
      }
    }
    // The schedule may never end above the target count.
    assert plannedCount <= targetReplicaCount;
    // A LinkedList copy holds the entries not yet placed, so cursor.remove drops them cheaply and
    // the rest keep their sorted order.
    List<com.peldavik.common.placement.CorrectionEntry> initialSchedule = new LinkedList(schedule);
    List<com.peldavik.common.placement.CorrectionEntry> resultSchedule =
        new ArrayList(initialSchedule.size());
    Iterator<com.peldavik.common.placement.CorrectionEntry> cursor = initialSchedule.iterator();
    // Running replica count as entries move into the result; it starts at the current count, not
    // at the target.
    long targetCount = currentReplicaCount;
    // Null takes whichever entry fits, ADD skips deletes until an add is placed, and DELETE skips
    // adds until a delete is placed.
    CorrectionType preferredType = null;
    while (schedule.size() != resultSchedule.size()) {
      assert targetCount > 0;
      // Once the cursor runs out, the entries still waiting are appended in their sorted order.
      if (!cursor.hasNext()) {
        assert preferredType != null;
        resultSchedule.addAll(initialSchedule);
        assert schedule.size() == resultSchedule.size();
        break;
      }
      com.peldavik.common.placement.CorrectionEntry change = cursor.next();
      switch (change.getAction()) {
        // Metadata and unrecoverable deletes are taken at once, whatever preferredType or the
        // target, so they keep their sorted position.
        case METADATA_DELETE:
          targetCount--;
          resultSchedule.add(change);
          cursor.remove();
          break;
        case UNRECOVERABLE_DELETE:
          targetCount--;
          resultSchedule.add(change);
          cursor.remove();
          break;

        case DELETE:
          if (preferredType == CorrectionType.ADD) {
            // Skipped while an add is wanted; the entry stays pending for a later pass or for the
            // final append.
            break;
          }
          if (targetCount > targetReplicaCount) {
            targetCount--;
            preferredType = null;
            resultSchedule.add(change);
            cursor.remove();
            break;
          }
          // A delete that would drop to the target or below waits; the scan restarts looking for
          // an add.
          preferredType = CorrectionType.ADD;
          // Example: 2 replicas, target 3, schedule [ADD y, DELETE x]. The add raises the count to
          // 3, and the delete waits because 3 is not above 3. The scan restarts, skips the delete,
          // runs out and appends it, giving [ADD y, DELETE x].
          cursor = initialSchedule.iterator();
          break;

        case ADD:
          if (preferredType == CorrectionType.DELETE) {
            break;
          }
          // Uses <= so an add may take the count one above the target, as 3 becomes 4 with a
          // target of 3; a later delete can bring it back.
          if (targetCount <= targetReplicaCount) {
            targetCount++;
            preferredType = null;
            resultSchedule.add(change);
            cursor.remove();
            break;
          }
          // An add that would exceed the target waits for a delete; the cursor keeps moving
          // forward.
          preferredType = CorrectionType.DELETE;
          break;

        default:
          assert false;
      }
    }
    return resultSchedule;
  }

  /**
   * Records each volume's final correction list on the status page and marks every ADD target
   * device used, so later calls of this service see the new load.
   */
  private void applyResults(PlacementState state,
      Map<VolumePlacement, com.peldavik.common.placement.CorrectionList> updates,
      com.peldavik.common.device.DeviceDirectory deviceDirectory) {
    for (Map.Entry<VolumePlacement, com.peldavik.common.placement.CorrectionList> e : updates.entrySet()) {
      statusPage.recordCorrection(e.getKey(), state.getDevices(), e.getValue());
      for (com.peldavik.common.placement.CorrectionEntry entry : (List<com.peldavik.common.placement.CorrectionEntry>) e.getValue().toImmutableList()) {
        if (entry.getAction() == com.peldavik.common.placement.CorrectionType.ADD) {
          deviceCache.markUsed(deviceDirectory.getDevice(entry.getTargetDeviceId()));
        }
      }
    }
  }
}
