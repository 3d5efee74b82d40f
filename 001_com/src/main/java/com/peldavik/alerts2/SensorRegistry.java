package com.peldavik.alerts2;

import com.google.common.collect.Maps;
import com.peldavik.monitoring.MetricRegistry;

import java.util.List;
import java.util.Map;

/**
 * Maps identifiers to sensor types; a later registration with the same identifier replaces the
 * earlier one.
 */
public class SensorRegistry {

  private final MetricRegistry store;
  private final Map<String, SensorType> types;

  public SensorRegistry(MetricRegistry store) {
    this.store = store;
    this.types = Maps.newHashMap();
  }

  /**
   * Call once before createInstance; until then the map is empty. Every type shares the one metric
   * store, and since each is keyed by its identifier, the order of these calls only matters if two
   * types share an identifier.
   */
  public void initialize() {
    register(new InterfaceErrorsSensorType(store));
    register(new HostMemorySensorType(store));
    register(new BadDbStateSensorType(store));
    register(new DiskIoErrorsSensorType(store));
    register(new DiskLatencySensorType(store));
    register(new DiskSpaceSensorType(store));
    register(new VolumeMirroringSensorType(store));
    register(new InterfaceDownSensorType(store));
    register(new ExternalLocationSensorType(store));
    register(new ExternalLocationUnreachableSensorType(store));
    register(new InsufficientReplicasSensorType(store));
    register(new DeviceFullSensorType(store));
    register(new DeviceSmartErrorsSensorType(store));
    register(new DeviceCorruptionSensorType(store));
    register(new DeviceHealthSensorType(store));
    register(new ClusterCapacitySensorType(store));
    register(new DeviceMissingSensorType(store));
    register(new DatabaseCatchupSensorType(store));
    register(new DatabaseReplicationSensorType(store));
    register(new ClientUnreachableSensorType(store));
    register(new ClusterUnhealthySensorType(store));
    register(new DeviceUnmountedSensorType(store));
    register(new DeviceTemperatureSensorType(store));
    register(new NodeVersionSensorType(store));
    register(new OldReleaseSensorType(store));
    register(new VolumeUnavailableSensorType(store));
    register(new FileCountSensorType(store));
    register(new VolumeOfflineSensorType(store));
    register(new TenantQuotaSensorType(store));
    register(new TooManyCheckpointsRule(store));
    register(new LicenseCapacitySensorType(store));
    register(new ServiceMissingSensorType(store));
    register(new ReplicaSetDiffersSensorType(store));
    register(new StorageCapacitySensorType(store));
    register(new DeviceOfflineSensorType(store));
    register(new LogErrorsSensorType(store));
    register(new StorageBalanceSensorType(store));
    register(new KeyStoreSensorType(store));
    register(new HostDownSensorType(store));
    register(new ServiceLogErrorsSensorType(store));
    register(new ClockSyncSensorType(store));
    register(new FreeSpaceSensorType(store));
    register(new FileSystemCheckSensorType(store));
    register(new OutOfQuotaSensorType(store));
    register(new ObjectStoreSensorType(store));
    register(new OutOfLicenseQuotaSensorType(store));
    register(new NfsExportSensorType(store));
    register(new NetworkPacketLossSensorType(store));
    register(new SnapshotSensorType(store));
    register(new ServiceOfflineSensorType(store));
    register(new AsyncReplicationDisconnectedSensorType(store));
    register(new ClientDisconnectedSensorType(store));
    register(new CertificateExpirySensorType(store));
    register(new TaskStuckSensorType(store));
    register(new TaskFailedSensorType(store));
    register(new ServiceUnreachableSensorType(store));
    register(new MetadataReplicationSensorType(store));
    register(new ClientHighLatencySensorType(store));
    register(new ClientOutdatedSensorType(store));
    register(new ClientErrorsSensorType(store));
    register(new InterfaceSpeedSensorType(store));
    register(new DeprecatedPresetSensorType(store));
    register(new OpenFilesSensorType(store));
    register(new ServiceHighLoadSensorType(store));
    register(new MountPointSensorType(store));
    register(new MetricsMissingSensorType(store));
    register(new NetworkLatencySensorType(store));
    register(new OutOfInodesSensorType(store));
    register(new PartitionTableSensorType(store));
    register(new OrphanedFilesSensorType(store));
    register(new DeviceDegradedSensorType(store));
    register(new FrequentRestartSensorType(store));
    register(new DifferingRegistryConfigSensorType(store));
    register(new ServiceStartupSensorType(store));
    register(new OpenConnectionsSensorType(store));
    register(new VolumeHealthSensorType(store));
    register(new LicenseExpirySensorType(store));
    register(new LicenseMissingSensorType(store));
  }

  public void register(SensorType type) {
    // HashMap put overwrites silently, so a duplicate identifier replaces the earlier type without
    // any error.
    types.put(type.getIdentifier(), type);
  }

  /**
   * An unknown identifier yields null from the map, which throws NullPointerException here rather
   * than returning null.
   */
  public SensorInstance createInstance(String identifier, List<String> params) {
    return types.get(identifier).createInstance(params);
  }

  public MetricRegistry getStore() {
    return store;
  }
}
