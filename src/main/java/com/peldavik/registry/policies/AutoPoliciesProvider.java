/*
 * Keeps the live data devices of each service, split again by the hdd or ssd tag, plus the
 * services that hold metadata devices. From these counts it chooses the replication factor, the
 * stripe counts and the parity counts of the predefined automatic policy builders, and it
 * publishes the replication factors as metrics. When this node becomes primary, initialize() loads
 * every device through the registry and computes all policies. After that, each device update
 * changes the groupings and recomputes everything. Whenever a builder changes, the preset registry
 * is notified, so setPolicyPresetProvider must be called before the first change. The groupings,
 * the cached minimums and the builders are shared state, and they are guarded by the object lock.
 */
package com.peldavik.registry.policies;

import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.POLICIESDATAMODEL;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.TreeMultimap;
import com.peldavik.common.policies.EcFileStructureFactory;
import com.peldavik.common.policies.PolicyValidator;
import com.peldavik.common.policies.SegmentSize;
import com.peldavik.common.policies.SystemConfig;
import com.peldavik.database.transaction.ErrorClassifier;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Metric;
import com.peldavik.proto.DIRDATAMODEL.DeviceContent;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice.Status;
import com.peldavik.proto.DIRTYPES.DatabaseSequenceNumber;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.POLICIESDATAMODEL.EcRedundancyDetailsPolicy.FileStructure;
import com.peldavik.registry.database.DatabaseListener;
import com.peldavik.registry.database.accounting.DeviceRegistry;
import com.peldavik.registry.publisher.DeviceListener;
import com.peldavik.util.ByteStrings;
import com.peldavik.util.UnitFormatter;

import java.util.List;
import java.util.Set;

/**
 * Adapts the predefined automatic redundancy policies to the available
 * devices and services.
 */
public class AutoPoliciesProvider implements DatabaseListener, DeviceListener {

  /**
   * One gauge per device category. updateReplicationPolicy sets it on every call, and it is
   * cleared at construction and when the primary goes offline.
   */
  public static final Metric replicationFactorAnyMetric = new Metric(
      "/policies/automatic/replicated_files_replication_factor_any",
      Metrics.MetricDescription.Unit.NO_UNIT,
      "Replication factor of files with automatic replicated file redundancy "
          + "on any data device");

  public static final Metric replicationFactorHddMetric = new Metric(
      "/policies/automatic/replicated_files_replication_factor_hdd",
      Metrics.MetricDescription.Unit.NO_UNIT,
      "Replication factor of files with automatic replicated file redundancy "
          + "on HDDs");

  public static final Metric replicationFactorSsdMetric = new Metric(
      "/policies/automatic/replicated_files_replication_factor_ssd",
      Metrics.MetricDescription.Unit.NO_UNIT,
      "Replication factor of files with automatic replicated file redundancy "
          + "on SSDs");

  /**
   * Set by updateMetadataPolicy, but only when the newly chosen factor differs from the gauge's
   * current value.
   */
  public static final Metric metadataReplicationFactorMetric = new Metric(
      "/policies/automatic/volume_metadata_replication_factor",
      Metrics.MetricDescription.Unit.NO_UNIT,
      "Replication factor of metadata for volumes with automatic metadata "
          + "placement");

  /**
   * Segment size of the automatic EC file structures.
   */
  private static final SegmentSize defaultSize = SegmentSize.LARGE;

  /**
   * The tag decides which extra grouping a data device joins. A device tagged with both joins only
   * the HDD grouping, because that check comes first.
   */
  static final String HDD_TAG = "hdd";
  static final String SSD_TAG = "ssd";

  /**
   * Builders of the predefined automatic policies. Their contents are checked
   * by assertions in updateReplicationPolicy() and updateEcPolicy().
   */
  private final POLICIESDATAMODEL.ReplicationRedundancyDetailsPolicy.Builder
      anyReplicationBuilder;
  private final POLICIESDATAMODEL.ReplicationRedundancyDetailsPolicy.Builder
      hddReplicationBuilder;
  private final POLICIESDATAMODEL.ReplicationRedundancyDetailsPolicy.Builder
      ssdReplicationBuilder;
  private final POLICIESDATAMODEL.EcRedundancyDetailsPolicy.Builder
      ecHddBuilder;
  private final POLICIESDATAMODEL.EcRedundancyDetailsPolicy.Builder
      ecSsdBuilder;
  private final POLICIESDATAMODEL.MetadataReplicationPolicy.Builder
      metadataBuilder;

  /**
   * Maps from service uuid to device IDs for each device category.
   */
  private final Multimap dataDevicesByService;
  private final Multimap hddDevicesByService;
  private final Multimap ssdDevicesByService;
  /**
   * updateMetadataPolicy counts these services to choose the metadata replication factor.
   */
  private final Set metadataServices;

  private final DeviceRegistry database;

  /**
   * Set only after a full load and policy pass have succeeded. Until then, onDeviceUpdate drops
   * its events, since the groupings are not yet complete.
   */
  private volatile boolean isInitialized;
  /**
   * Receives one fireChangedPresets call from each updatePolicies pass in which any builder
   * changed.
   */
  private PresetRegistry presetProvider;

  /**
   * Min over all services of device count per service.
   */
  private int dataDeviceMinCount;
  /**
   * Cached by updatePolicies. Each is 0 when its category has no devices at all.
   */
  private int hddMinCount;
  private int ssdMinCount;

  /**
   * toBuilder gives every field its own builder, started from the system default. Later setters on
   * one builder therefore change neither the other builders nor the defaults.
   */
  public AutoPoliciesProvider(DeviceRegistry database) {
    this.database = database;

    anyReplicationBuilder = SystemConfig.DEFAULT_REPLICATED_REDUNDANCY
        .toBuilder();
    hddReplicationBuilder = SystemConfig.DEFAULT_REPLICATED_REDUNDANCY
        .toBuilder();
    ssdReplicationBuilder = SystemConfig.DEFAULT_REPLICATED_REDUNDANCY
        .toBuilder();
    ecHddBuilder = SystemConfig.DEFAULT_EC_REDUNDANCY.toBuilder();
    ecSsdBuilder = SystemConfig.DEFAULT_EC_REDUNDANCY.toBuilder();
    metadataBuilder = SystemConfig.DEFAULT_METADATA_REPLICATION.toBuilder();

    // TreeMultimap keeps keys and device IDs sorted, and it ignores a repeated (service, device)
    // put. A device reported again, or loaded again by a second initialize(), is therefore counted
    // once.
    dataDevicesByService = TreeMultimap.create();
    hddDevicesByService = TreeMultimap.create();
    ssdDevicesByService = TreeMultimap.create();
    metadataServices = Sets.newHashSet();

    clearMetrics();
  }

  public void setPolicyPresetProvider(PresetRegistry presetProvider) {
    this.presetProvider = presetProvider;
  }

  private void clearMetrics() {
    replicationFactorAnyMetric.clear();
    replicationFactorHddMetric.clear();
    replicationFactorSsdMetric.clear();
    metadataReplicationFactorMetric.clear();
  }


  /**
   * Going offline only clears the metrics: the groupings and builders keep their values. A failed
   * initialize() does not set isInitialized. Retryable errors return with no log entry, and other
   * errors are logged and then dropped.
   */
  @Override
  public void onPrimaryChanged(boolean online, DIRTYPES.DatabaseSequenceNumber seqNo) {
    // Retryable errors are ignored silently.
    if (online) {
      try {
        initialize();
      } catch (ErrorResponseException retryable) {
        if (ErrorClassifier.isRetryable(retryable.getErrorResponse())) {
          return;
        } else {
          Logging.logError(this, "Failed to initialize. Policy rules with "
              + "automatic redundancy details may be inadequate.", retryable);
        }
      }
    } else {
      clearMetrics();
    }
  }

  /**
   * Holds the same lock as onDeviceUpdate, so device events cannot interleave with the full load.
   * isInitialized becomes true only if both the load and updatePolicies finish without throwing.
   */
  private synchronized void initialize() throws ErrorResponseException {
    database.findDevices(new DeviceLoader(this));
    updatePolicies();
    isInitialized = true;
    Logging.logMessage(Logging.LEVEL_INFO, this, "Initialized AutoPoliciesProvider");
  }

  synchronized void updateDeviceContent(
      DIRDATAMODEL.StorageDevice device, DIRDATAMODEL.DeviceContent content) {
    // The owning service of this one content. A device with several contents gets one call per
    // content.
    final String s = content.getServiceUuid();
    // A decommissioned device is taken out of the data groupings. Any other status puts it in.
    // Metadata contents are handled only in the adding branch.
    if (device.getDeviceStatus() ==
        DIRDATAMODEL.StorageDevice.Status.DECOMMISSIONED) {
      switch (content.getContentType()) {
        case DATA_DEVICE:
          dataDevicesByService.remove(s, device.getDeviceId());
          if (device.getTagsList().contains(HDD_TAG)) {
            hddDevicesByService.remove(s, device.getDeviceId());
          } else if (device.getTagsList().contains(SSD_TAG)) {
            ssdDevicesByService.remove(s, device.getDeviceId());
          }
          break;
      }
    } else {
      switch (content.getContentType()) {
        case DATA_DEVICE:
          dataDevicesByService.put(s, device.getDeviceId());
          if (device.getTagsList().contains(HDD_TAG)) {
            hddDevicesByService.put(s, device.getDeviceId());
          } else if (device.getTagsList().contains(SSD_TAG)) {
            ssdDevicesByService.put(s, device.getDeviceId());
          }
          break;
        case METADATA_DEVICE:
          metadataServices.add(s);
          break;
      }
    }
  }

  /**
   * The minimums are recomputed first because updateEcPolicy reads them. Each builder is then
   * updated in turn, and one notification is sent if any of them changed.
   */
  private synchronized void updatePolicies() {
    dataDeviceMinCount = minServiceCount(dataDevicesByService);
    hddMinCount = minServiceCount(hddDevicesByService);
    ssdMinCount = minServiceCount(ssdDevicesByService);

    boolean shouldFireChangedPresets = false;

    // Every policy gets updated, regardless of earlier results.
    shouldFireChangedPresets |= updateReplicationPolicy("data devices",
        dataDevicesByService, dataDeviceMinCount, anyReplicationBuilder,
        replicationFactorAnyMetric);
    shouldFireChangedPresets |=
        updateReplicationPolicy("hdd", hddDevicesByService, hddMinCount,
            hddReplicationBuilder, replicationFactorHddMetric);
    shouldFireChangedPresets |=
        updateReplicationPolicy("ssd", ssdDevicesByService, ssdMinCount,
            ssdReplicationBuilder, replicationFactorSsdMetric);
    shouldFireChangedPresets |=
        updateEcPolicy("hdd", hddDevicesByService, hddMinCount, ecHddBuilder);
    shouldFireChangedPresets |=
        updateEcPolicy("ssd", ssdDevicesByService, ssdMinCount, ecSsdBuilder);
    shouldFireChangedPresets |= updateMetadataPolicy();

    // One notification covers every builder changed in this pass, however many there are.
    if (shouldFireChangedPresets) {
      assert presetProvider != null
          : "policyPresetProvider has not been set.";
      presetProvider.fireChangedPresets();
    }
  }

  /**
   * Compute minimum number of devices per service by counting them for each
   * service separately and then returning the min of those.
   */
  static int minServiceCount(Multimap devicesByService) {
    // An empty map returns 0 instead of leaving Integer.MAX_VALUE. For example, services holding
    // 3, 1 and 2 devices give 1.
    if (devicesByService.isEmpty()) {
      return 0;
    }
    int min = Integer.MAX_VALUE;
    // foreach: String serviceUuid
    for (String serviceUuid : (Set<String>) devicesByService.keySet()) {
      min = Math.min(min, devicesByService.get(serviceUuid).size());
    }
    return min;
  }

  /**
   * The factor is 3 when the category spans at least three services, and 1 otherwise; for example,
   * two SSD services give 1. The metric is always set, but the builder is only written when it
   * differs. The return value tells whether the builder changed.
   */
  static boolean updateReplicationPolicy(String serviceLabel,
      Multimap devicesByService, int minServiceCount,
      POLICIESDATAMODEL.ReplicationRedundancyDetailsPolicy.Builder builder,
      Metric metric) {
    final int serviceCount = countServices(devicesByService);
    // Choose replication factor based on number of target services.
    int replicationFactor = (serviceCount >= 3) ? 3 : 1;
    // Fixed at 1. The branch below therefore runs only while the builder's stored stripe count
    // differs from 1, and it then sets the stripe count to 1 and the segment size to match.
    int stripeCount = 1;

    metric.set(replicationFactor);

    boolean shouldFireChangedPresets = false;

    if (replicationFactor != builder.getReplicationFactor()) {
      builder.setReplicationFactor(replicationFactor);
      shouldFireChangedPresets = true;
      Logging.logMessage(Logging.LEVEL_INFO, null, "Updated replication factor for predefined "
              + "automatic file redundancy policy on %s to %d (%d services)",
          serviceLabel, replicationFactor, serviceCount);
    }

    final POLICIESDATAMODEL.ReplicationRedundancyDetailsPolicy.DistributionSchema.Builder distributionSchemaBuilder = builder
        .getDistributionSchemaBuilder();
    if (stripeCount != distributionSchemaBuilder.getDataStripeCount()) {
      builder
          .setDistributionSchema(distributionSchemaBuilder.setDataStripeCount(
              stripeCount));
      // Scale the default segment size with the stripe count.
      final long segmentSize = stripeCount *
          SystemConfig.DEFAULT_REPLICATED_REDUNDANCY.getFileStructure()
              .getSegmentSizeBytes();
      // The segment size is the stripe count times the default size, so with one stripe it equals
      // the default replicated segment size.
      builder.getFileStructureBuilder().setSegmentSizeBytes(
          segmentSize);
      shouldFireChangedPresets = true;
      Logging.logMessage(Logging.LEVEL_INFO, null, "Updated stripe count for predefined "
          + "automatic file redundancy policy on %s to %d. "
          + "(%d services @ min. %d devices with new segment size %s)",
          serviceLabel, stripeCount, serviceCount, minServiceCount,
          UnitFormatter.formatBinaryBytes(segmentSize));
    }

    // Checked only when assertions are enabled. Calling build() leaves the builder unchanged.
    assert PolicyValidator.isValidReplicationRedundancyDetails(builder.build())
        : "Invalid replication redundancy details " + "on " + serviceLabel +
        ": " + builder;

    return shouldFireChangedPresets;
  }

  /**
   * Data and coding stripes depend on the service count and on the smallest per-service device
   * count. At least 6 services with 2 devices each give 8+3, at least 4 such services give 5+3,
   * and anything else gives 2+1. For example, 5 services with a minimum of 2 give 5+3, and 7
   * services with a minimum of 1 give 2+1.
   */
  static boolean updateEcPolicy(String serviceLabel,
                                Multimap devicesByService,
                                int minServiceCount,
                                POLICIESDATAMODEL.EcRedundancyDetailsPolicy.Builder builder) {
    final int serviceCount = countServices(devicesByService);
    int stripeCount = 2;
    int parityCount = 1;
    if (serviceCount >= 6 && minServiceCount >= 2) {
      stripeCount = 8;
      parityCount = 3;
    } else if (serviceCount >= 4 && minServiceCount >=2) {
      stripeCount = 5;
      parityCount = 3;
    }

    // Built for the chosen stripe count on every call, but written to the builder only when one of
    // the two counts changes.
    final POLICIESDATAMODEL.EcRedundancyDetailsPolicy.FileStructure fileStructure =
        EcFileStructureFactory
        .create(stripeCount, defaultSize);

    boolean shouldFireChangedPresets = false;

    final POLICIESDATAMODEL.EcRedundancyDetailsPolicy.DistributionSchema.Builder distributionSchemaBuilder = builder
        .getDistributionSchemaBuilder();
    // The data and coding counts are compared separately. When both differ, both branches set the
    // same file structure, and the result is still a single true.
    if (stripeCount != distributionSchemaBuilder.getDataStripeCount()) {
      builder.setFileStructure(fileStructure)
          .setDistributionSchema(
              distributionSchemaBuilder.setDataStripeCount(stripeCount));
      shouldFireChangedPresets = true;
      Logging.logMessage(Logging.LEVEL_INFO, null, "Updated data stripe count for auto EC " +
          "files on %s to %d (%d services)", serviceLabel, stripeCount,
          serviceCount);
    }
    if (parityCount != distributionSchemaBuilder.getCodingStripeCount()) {
      builder.setFileStructure(fileStructure)
          .setDistributionSchema(
              distributionSchemaBuilder.setCodingStripeCount(parityCount));
      shouldFireChangedPresets = true;
      Logging.logMessage(Logging.LEVEL_INFO, null, "Updated coding stripe count for auto EC " +
          "files on %s to %d (%d services)", serviceLabel, parityCount,
          serviceCount);
    }

    assert PolicyValidator.isValidEcRedundancyDetails(builder.build())
        : "Invalid EC redundancy details on " + serviceLabel + ": "
        + builder;

    return shouldFireChangedPresets;
  }

  /**
   * Uses the same rule as the data policies: 3 with at least three metadata services, otherwise 1.
   * The metric and the builder are compared on their own, and the return value is true only when
   * the builder changed.
   */
  private boolean updateMetadataPolicy() {
    final int registryCount = getMetadataServiceCount();

    // Choose replication factor based on number of target services.
    int replicationFactor = (registryCount >= 3) ? 3 : 1;

    // Keep the metric in sync with the chosen replication factor.
    if (replicationFactor != metadataReplicationFactorMetric.get()) {
      metadataReplicationFactorMetric.set(replicationFactor);
    }
    if (replicationFactor != metadataBuilder.getReplicationFactor()) {
      metadataBuilder.setReplicationFactor(replicationFactor);
      Logging.logMessage(Logging.LEVEL_INFO, this,
          "Updated replication factor for volume metadata databases to %d (%d Metadata Services)",
          replicationFactor, getMetadataServiceCount());
      return true;
    }
    return false;
  }

  /**
   * Contents with no service UUID are skipped. All policies are then recomputed, even when the
   * device changed nothing. The lock makes this wait while initialize() is running.
   */
  @Override
  public synchronized void onDeviceUpdate(DIRDATAMODEL.StorageDevice device,
                                           DIRTYPES.DatabaseSequenceNumber seqNo) {
    if (!isInitialized) {
      Logging.logMessage(Logging.LEVEL_INFO, this, "AutoPoliciesProvider ignores device change "
          + "event for %d as it is not initialized yet", device.getDeviceId());
      return;
    }
    for (DIRDATAMODEL.DeviceContent content
        : (List<DIRDATAMODEL.DeviceContent>) device.getContentList()) {
      if (ByteStrings.isNullOrEmpty(content.getServiceUuidBytes())) {
        continue;
      }
      updateDeviceContent(device, content);
    }
    updatePolicies();
  }

  /**
   * Returns the live builder, not a copy. Later updates made by this class show through to the
   * caller, and the caller's changes alter the predefined policy.
   */
  public POLICIESDATAMODEL.ReplicationRedundancyDetailsPolicy.Builder getAnyReplicationBuilder() {
    return anyReplicationBuilder;
  }

  public POLICIESDATAMODEL.ReplicationRedundancyDetailsPolicy.Builder getHddReplicationBuilder() {
    return hddReplicationBuilder;
  }

  public POLICIESDATAMODEL.ReplicationRedundancyDetailsPolicy.Builder getSsdReplicationBuilder() {
    return ssdReplicationBuilder;
  }

  public POLICIESDATAMODEL.EcRedundancyDetailsPolicy.Builder getEcSsdBuilder() {
    return ecSsdBuilder;
  }

  public POLICIESDATAMODEL.EcRedundancyDetailsPolicy.Builder getEcHddBuilder() {
    return ecHddBuilder;
  }

  public POLICIESDATAMODEL.MetadataReplicationPolicy.Builder getMetadataBuilder() {
    return metadataBuilder;
  }

  synchronized int getMinDataDevicesPerService() {
    return countServices(dataDevicesByService);
  }

  synchronized int getMinHddDevicesPerService() {
    return countServices(hddDevicesByService);
  }

  synchronized int getMinSsdDevicesPerService() {
    return countServices(ssdDevicesByService);
  }

  /**
   * The values cached by the last updatePolicies pass. They are read under the lock, so a reader
   * never sees a pass half done.
   */
  synchronized int getDataDeviceMinCount() {
    return dataDeviceMinCount;
  }

  synchronized int getHddMinCount() {
    return hddMinCount;
  }

  synchronized int getSsdMinCount() {
    return ssdMinCount;
  }

  synchronized int getMetadataServiceCount() {
    return metadataServices.size();
  }

  /**
   * Counts the distinct services that still hold a device in the grouping. A Guava multimap drops
   * a key once its last value is removed, so a service whose devices are all decommissioned no
   * longer counts.
   */
  private static int countServices(Multimap devicesByService) {
    return devicesByService.keySet().size();
  }

}
