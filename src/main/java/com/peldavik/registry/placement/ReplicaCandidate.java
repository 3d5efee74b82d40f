/*
 * Holds one device's standing as a replica of one volume for the placement code, which reads it
 * only through its getters. CorrectionPlanner uses the data flag to choose between a plain delete
 * and a metadata delete, and compares the failure domain value with the volume's required domain
 * to find replicas that share a domain.
 */
package com.peldavik.registry.placement;

/**
 * Snapshot of one device judged as a replica holder for one volume, with its flags, capacity and
 * utilization figures fixed at construction.
 */
class ReplicaCandidate {
  private final DeviceUsage device;
  private final VolumePlacement volume;
  private final boolean available;
  private final boolean writable;
  /**
   * Decides whether CorrectionPlanner issues DELETE (true) or METADATA_DELETE (false) when this
   * replica is removed.
   */
  private final boolean dataReplica;
  /**
   * Compared by its value against the volume's required domain type; a lower value marks this
   * replica as the one to remove.
   */
  private final com.peldavik.common.placement.failuredomain.FailureDomain failureDomainType;
  private final boolean overloaded;
  private final boolean draining;
  private final boolean excluded;
  private final boolean decommissioning;
  private final long freeCapacity;
  private final double currentUtilization;
  private final long usedCapacity;
  private final double targetUtilization;
  private final int tier;

  /**
   * Takes fifteen positional arguments, with several booleans and several doubles side by side, so
   * callers must keep the order exactly; values are stored as given without checks.
   */
  ReplicaCandidate(DeviceUsage device, VolumePlacement volume, boolean available,
      boolean writable, boolean dataReplica,
      com.peldavik.common.placement.failuredomain.FailureDomain failureDomainType,
      boolean overloaded, boolean draining, boolean excluded, boolean decommissioning,
      long freeCapacity, double currentUtilization, long usedCapacity, double targetUtilization,
      int tier) {
    this.device = device;
    this.volume = volume;
    this.available = available;
    this.writable = writable;
    this.dataReplica = dataReplica;
    this.failureDomainType = failureDomainType;
    this.overloaded = overloaded;
    this.draining = draining;
    this.excluded = excluded;
    this.decommissioning = decommissioning;
    this.freeCapacity = freeCapacity;
    this.currentUtilization = currentUtilization;
    this.usedCapacity = usedCapacity;
    this.targetUtilization = targetUtilization;
    this.tier = tier;
  }

  public DeviceUsage getDevice() {
    return device;
  }

  public VolumePlacement getVolume() {
    return volume;
  }

  public boolean isAvailable() {
    return available;
  }

  public boolean isWritable() {
    return writable;
  }

  boolean isDataReplica() {
    return dataReplica;
  }

  com.peldavik.common.placement.failuredomain.FailureDomain getFailureDomainType() {
    return failureDomainType;
  }

  boolean isOverloaded() {
    return overloaded;
  }

  boolean isDraining() {
    return draining;
  }

  boolean isExcluded() {
    return excluded;
  }

  boolean isDecommissioning() {
    return decommissioning;
  }

  long getFreeCapacity() {
    return freeCapacity;
  }

  double getCurrentUtilization() {
    return currentUtilization;
  }

  long getUsedCapacity() {
    return usedCapacity;
  }

  double getTargetUtilization() {
    return targetUtilization;
  }

  int getTier() {
    return tier;
  }
}
