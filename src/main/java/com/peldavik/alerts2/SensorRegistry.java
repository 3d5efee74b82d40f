/*
 * Keeps a lookup table from sensor identifier to SensorType; initialize fills it with the known
 * types, each built over one shared metric store. Callers construct the registry, call initialize,
 * and then create instances by identifier; each type's createInstance builds the sensor, and the
 * sensor checks its parameters. register can also add types afterwards. The table is a plain
 * HashMap without locking, so register and createInstance calls from several threads need outside
 * ordering.
 */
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

  /**
   * The one store handed to every type in initialize; getStore returns this same instance.
   */
  private final MetricRegistry store;
  /**
   * Keyed by each type's getIdentifier result; stays empty until initialize or register runs.
   */
  private final Map<String, SensorType> types;

  public SensorRegistry(MetricRegistry store) {
    this.store = store;
    // Maps.newHashMap gives a mutable, unordered map, so iterating it does not follow registration
    // order.
    this.types = Maps.newHashMap();
  }

  /**
   * Call once before createInstance; until then the map is empty. Every type shares the one metric
   * store, and since each is keyed by its identifier, the order of these calls only matters if two
   * types share an identifier.
   */
  public void initialize() {
    // Each type is constructed with only the store and picks its own key through getIdentifier, so
    // the class name alone does not show where a type is filed.
    register(new EthernetPacketErrorsDefinition(store));
    register(new HostMemorySensorType(store));
    register(new BadDbStateSensorType(store));
    register(new DeviceCrcErrorsAlertDefinition(store));
    register(new StalledIoAlert(store));
    register(new TotalDiskUsageDefinition(store));
    register(new AsyncReplicationFailedAlertType(store));
    register(new InterfaceDownSensorType(store));
    register(new ExternalLocationWrongCredentialsDefinition(store));
    register(new ExternalLocationDownDefinition(store));
    register(new InsufficientReplicasSensorType(store));
    register(new DeviceTooFullRule(store));
    register(new SmartFailureRule(store));
    register(new DeviceCorruptionSensorType(store));
    register(new DeviceHealthSensorType(store));
    register(new ClusterCapacitySensorType(store));
    register(new DeviceUnavailableDefinition(store));
    register(new DatabaseCatchupSensorType(store));
    register(new DatabaseReplicationSensorType(store));
    register(new ClientUnreachableSensorType(store));
    register(new ClusterUnhealthySensorType(store));
    register(new DeviceUnmountedSensorType(store));
    register(new HighTemperatureRule(store));
    register(new ServiceOldVersionDefinition(store));
    register(new OldReleaseSensorType(store));
    register(new NoPrimaryAlertType(store));
    register(new FileCountSensorType(store));
    register(new VolumeOfflineSensorType(store));
    register(new QuotaLowOnQuotaRule(store));
    register(new TooManyCheckpointsRule(store));
    register(new QuotaLowOnLicenseQuotaRule(store));
    register(new ServiceNotSeenDefinition(store));
    register(new ReplicaSetDiffersSensorType(store));
    register(new StorageCapacitySensorType(store));
    register(new DeviceOfflineRule(store));
    register(new LogErrorsSensorType(store));
    register(new StorageBalanceSensorType(store));
    register(new KeystoreReplicasLockedAlert(store));
    register(new HostDownSensorType(store));
    register(new ServiceLogErrorsSensorType(store));
    // ClockSyncSensorType is filed under service.clock_out_of_sync, and the sensors it builds read
    // its MAX_LOCAL_GLOBAL_DIFF as the drift limit.
    register(new ClockSyncSensorType(store));
    register(new FreeSpaceSensorType(store));
    register(new FileSystemCheckSensorType(store));
    register(new OutOfQuotaSensorType(store));
    register(new ObjectStoreSensorType(store));
    register(new OutOfLicenseQuotaSensorType(store));
    register(new NfsVipActivationFailedRule(store));
    register(new NetworkPacketLossSensorType(store));
    register(new FailedCheckpointsAlertDefinition(store));
    register(new ServiceOfflineSensorType(store));
    register(new AsyncReplicationUnreachableDefinition(store));
    register(new ClientDisconnectedSensorType(store));
    register(new CertificateExpirySensorType(store));
    register(new TaskStuckSensorType(store));
    register(new FailedTaskDefinition(store));
    register(new ServiceUnreachableSensorType(store));
    register(new AutoMetadataRedundancyAlertType(store));
    register(new ClientHighLatencySensorType(store));
    register(new OldVersionAlertDefinition(store));
    register(new ClientErrorsSensorType(store));
    register(new InterfaceSpeedSensorType(store));
    register(new DeprecatedPresetSensorType(store));
    register(new ServiceFileDescriptorsDefinition(store));
    register(new ServiceHighLoadSensorType(store));
    register(new MountPointSensorType(store));
    register(new DevicesWithoutSmartDataDefinition(store));
    register(new NetworkLatencySensorType(store));
    register(new DeviceLowInodesRule(store));
    register(new PartitionTableSensorType(store));
    register(new OrphanedFilesSensorType(store));
    register(new HddEndOfLifeAlert(store));
    // Filed under service.frequent_restart, but its instances are ServiceRecentlyStarted sensors.
    register(new FrequentRestartSensorType(store));
    register(new DifferingRegistryConfigSensorType(store));
    register(new ServiceStartupSensorType(store));
    register(new OpenConnectionsSensorType(store));
    register(new VolumeFileErrorsAlertType(store));
    register(new LicenseExpiresSoonRule(store));
    register(new LicenseMissingSensorType(store));
    // The sensors of the default alert rules (AlertReporter) that none of the types above is.
    register(new DeviceSpaceEmergencyAlertDefinition(store));
    register(new DeviceShortReadsRule(store));
    // InsufficientReplicasAlertType sits alongside InsufficientReplicasSensorType registered
    // above. If both report the same identifier, createInstance finds this later one.
    register(new InsufficientReplicasAlertType(store));
    register(new AsyncReplicationStalledAlertType(store));
    register(new FuseCapabilitiesAlertDefinition(store));
    register(new TimedOutRequestsAlertDefinition(store));
    register(new LostLocksAlertDefinition(store));
    register(new CacheLimitAlertDefinition(store));
    register(new ConfigurationErrorsAlertDefinition(store));
    // ClockOutOfSyncAlertDefinition and ClockOutOfSyncAlertType register here next to
    // ClockSyncSensorType. Whichever registers last under a shared identifier wins, so reordering
    // these lines can change which sensor a rule gets.
    register(new ClockOutOfSyncAlertDefinition(store));
    register(new NoRecentClockSyncRule(store));
    register(new ClockOutOfSyncAlertType(store));
    register(new NoScrubAlertType(store));
    register(new DeviceNoCleanupRule(store));
    register(new ServiceFullJvmHeapDefinition(store));
    register(new DbIoStalledAlertDefinition(store));
    register(new FileLockLimitDefinition(store));
    register(new HddRedundancyAlertType(store));
    register(new SsdRedundancyAlertType(store));
    register(new OldCpuModelRule(store));
    register(new NoNtpDetectedRule(store));
    register(new KernelProblemAlert(store));
    register(new OldJavaVersionRule(store));
    register(new ConcurrentModificationSensorType(store));
    register(new ConflictingEcWritesSensorType(store));
    register(new DirectEcWritesSensorType(store));
    register(new UdpSendBufferSensorType(store));
    register(new UdpReceiveBufferSensorType(store));
    // The sensor of the rule service/shared_secret_outdated: a service's gauge of an outdated
    // shared secret (file capabilities); no service publishes it yet, so it does not fire.
    register(new GenericAlertDefinition(store, "service.shared_secret_outdated",
        "Alert when a service uses an outdated shared secret.",
        "Make sure the service reaches the Registry; restart it if the alert persists.",
        "The service %(service-uuid)s on %(hostname)s uses an outdated shared secret.",
        AlertType.ANY_GAUGE_VALUE_GREATER_ZERO_ALERT, "/service/shared_secret_outdated",
        new String[] {"service-uuid"}));
  }

  /**
   * A null type throws NullPointerException on getIdentifier before anything is stored.
   */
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
    // Each call builds a new instance, and the registry keeps no reference to it, so disposing it,
    // for example through its type's dispose, falls to the caller.
    return types.get(identifier).createInstance(params);
  }

  public MetricRegistry getStore() {
    // Returns the store the types were built with, which holds the metrics their sensors select.
    return store;
  }
}
