/*
 * Turns the volume list into per-volume gauges on a schedule that exists only while this node is
 * leader. onPrimaryChanged starts or stops a VolumeMetricsUpdateTask on the shared executor, and
 * each run calls updateMetrics. updateMetrics reads all volumes and fills label-keyed maps without
 * holding the lock, then publishes them under the object monitor unless a stop has been requested.
 * The stopped flag, scheduledUpdate and publishing all share that one monitor, so a run that
 * finishes after stopScheduledUpdates cannot put back values that clearMetrics just removed.
 */
package com.peldavik.alerts2;

import static com.peldavik.proto.Metrics.MetricDescription.Unit.NO_UNIT;

import com.peldavik.database.transaction.ErrorClassifier;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.ErrorEvent;
import com.peldavik.metrics.Metric;
import com.peldavik.proto.DIRDATAMODEL.FilesystemVolume;
import com.peldavik.proto.DIRDATAMODEL.FilesystemVolumeReplica;
import com.peldavik.proto.DIRTYPES.DatabaseSequenceNumber;
import com.peldavik.registry.database.DatabaseListener;
import com.peldavik.registry.database.accounting.UsageCache;
import com.peldavik.registry.database.accounting.VolumeConfigFactory;
import com.peldavik.registry.database.accounting.VolumeDatabase;
import com.peldavik.registry.usage.FileCountStats;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Publishes per-volume gauges while this node is leader and clears them when leadership is lost,
 * so only one node reports them.
 */
public class VolumeMetricsUpdater implements DatabaseListener {
  /**
   * Marker value stored in the databases metric; NoPrimaryRule filters on this same string.
   */
  private static final String PRESENT_MARKER = "V";
  /**
   * Keyed by db=uuid; InsufficientReplicasRule reads this path and compares replica counts against
   * it.
   */
  private static final Metric REPLICATION_FACTOR_METRIC =
      new Metric("/registry/volume/replication_factor", NO_UNIT,
          "Currently effective volume configuration factor");
  /**
   * Holds the same factor values as the db-keyed metric, published under the volume-uuid label
   * instead.
   */
  private static final Metric VOLUME_UUID_REPLICATION_FACTOR_METRIC =
      new Metric("/registry/volume_uuid/replication_factor", NO_UNIT,
          "Currently effective volume configuration factor");
  /**
   * Keyed by device-id, this counts replicas placed on each device across all listed volumes.
   */
  private static final Metric REPLICAS_BY_DEVICE_METRIC =
      new Metric("/registry/volume/volume_by_device", NO_UNIT,
          "Current number of volume replicas by device");
  /**
   * The domain label carries the volume's tenant id.
   */
  private static final Metric VOLUMES_BY_DOMAIN_METRIC =
      new Metric("/registry/volume/volume_by_domain", NO_UNIT,
          "Current number of volumes by domain");
  /**
   * Keyed by volume-uuid; NoScrubRule reads this path and subtracts the value from now to get an
   * age.
   */
  private static final Metric LAST_SCRUB_METRIC =
      new Metric("/registry/volume/last_scrub", NO_UNIT,
          "Last scrub of volume");
  /**
   * Holds a string marker per db; NoPrimaryRule reads it through a 90000 ms age filter.
   */
  public static final ErrorEvent DATABASES_METRIC
      = new ErrorEvent("/registry/volume/databases",
      "Databases representing volumes");

  /**
   * VolumeFileErrorsRule reads this only while it is no older than 60000 ms.
   */
  public static final Metric FILE_ERROR_COUNT_METRIC
      = new Metric("/registry/volume/file_with_error_count", NO_UNIT,
      "Number of files with error per volume");

  private final VolumeDatabase volumeDatabase;
  private final VolumeConfigFactory volumeConfigProvider;
  private final UsageCache volumeErrorStore;
  private final ScheduledExecutorService executor;

  /**
   * Non-null only while a schedule is active; both start and stop use it to decide whether to act.
   */
  private ScheduledFuture scheduledUpdate;
  /**
   * Checked by updateMetrics under the lock just before publishing, so a run already in progress
   * discards its results after a stop.
   */
  private boolean stopped;

  public VolumeMetricsUpdater(VolumeDatabase volumeDatabase,
      VolumeConfigFactory volumeConfigProvider,
      UsageCache volumeErrorStore,
      ScheduledExecutorService executor) {
    this.volumeDatabase = volumeDatabase;
    this.volumeConfigProvider = volumeConfigProvider;
    this.volumeErrorStore = volumeErrorStore;
    this.executor = executor;
  }

  @Override
  public void onPrimaryChanged(boolean isLeader,
      DatabaseSequenceNumber databaseCurrentSeqNumber) {
    // Only the leadership flag matters here, and repeated notifications with the same flag are
    // absorbed by the null checks in start and stop.
    if (isLeader) {
      startScheduledUpdates();
    } else {
      stopScheduledUpdates();
    }
  }

  /**
   * Idempotent: a second leader notification does not schedule a duplicate task.
   */
  private synchronized void startScheduledUpdates() {
    if (scheduledUpdate != null) {
      return;
    }

    // Reset before scheduling, or the first run after a restart would find the flag still set and
    // skip publishing.
    stopped = false;
    try {
      // First run starts with no delay; later runs wait the database update interval after each
      // run ends.
      scheduledUpdate = executor.scheduleWithFixedDelay(
          new VolumeMetricsUpdateTask(this), 0,
          RegistryMetricsRefresher.DB_UPDATE_INTERVAL.getInMs(), TimeUnit.MILLISECONDS);
    } catch (RejectedExecutionException e) {
      // Ignored: updates stay unscheduled.
    }
  }

  /**
   * Clearing after cancel keeps a former leader from publishing stale values.
   */
  public synchronized void stopScheduledUpdates() {
    if (scheduledUpdate == null) {
      return;
    }

    // Cancelling with interruption may stop a run already reading; a run that gets past its read
    // still stops at the stopped check.
    scheduledUpdate.cancel(true);
    scheduledUpdate = null;
    stopped = true;
    // Clearing happens inside this synchronized method, so it cannot interleave with a publish
    // block.
    clearMetrics();
  }

  /**
   * Builds every map fully before publishing, so a failed read leaves the previous values intact.
   */
  final void updateMetrics() {
    try {
      // A failure here raises ErrorResponseException, which the catch below handles before any
      // metric is touched.
      List<FilesystemVolume> volumes = volumeDatabase.listVolumes();
      Map<Long, Long> replicasPerDeviceId = new HashMap<>();
      Map<String, Long> volumesPerDomain = new HashMap<>();
      // Array keys use identity hashing; each volume creates new arrays, so entries never merge.
      Map<String[], Double> lastScrubTimes = new HashMap<>();
      Map<String[], Double> replicationFactorPerVolumeUuid = new HashMap<>();
      Map<String[], Double> replicationFactorPerDatabase = new HashMap<>();
      Map<String[], String> presentPerDatabase = new HashMap<>();
      Map<String[], Double> errorCountPerVolumeUuid = new HashMap<>();
      for (FilesystemVolume volume : volumes) {
        // This check is active only when assertions are enabled.
        assert !volume.getDeleted() : "Deleted volume retrieved.";
        // Each volume gets two separate keys because some rules join on db and others on
        // volume-uuid.
        String[] volumeDatabaseName = {"db=" + volume.getUuid()};
        String[] volumeUuid = { "volume-uuid=" + volume.getUuid() };
        double replicationFactor =
            volumeConfigProvider.createPolicyView(
                volume).getReplicationFactor();
        replicationFactorPerDatabase.put(volumeDatabaseName, replicationFactor);
        replicationFactorPerVolumeUuid.put(volumeUuid, replicationFactor);
        // Volumes with an empty tenant id are not counted per domain.
        if (!volume.getTenantId().isEmpty()) {
          // For example, two volumes with tenant t1 leave t1 mapped to 2.
          volumesPerDomain.put(volume.getTenantId(),
              volumesPerDomain.getOrDefault(volume.getTenantId(), 0L) + 1);
        }
        // For example, one volume with replicas on devices 4 and 7 plus another on device 4 gives
        // device 4 a count of 2 and device 7 a count of 1.
        for (FilesystemVolumeReplica replica : volume.getReplicaList()) {
          replicasPerDeviceId.put(replica.getDeviceId(),
              replicasPerDeviceId.getOrDefault(replica.getDeviceId(), 0L) + 1);
        }
        presentPerDatabase.put(volumeDatabaseName, PRESENT_MARKER);
        lastScrubTimes.put(volumeUuid, (double) volume.getLastFinishedScrubMs());

        // A null result means no statistics exist for the volume, so it gets no error entry.
        FileCountStats volumeErrorStats = volumeErrorStore.getTotalsOf(volume.getUuidBytes());
        // Only volumes with errors get an entry, so the error rule sees no series for clean
        // volumes.
        if (volumeErrorStats != null && volumeErrorStats.getErrorCount() > 0) {
          errorCountPerVolumeUuid.put(volumeUuid, (double) volumeErrorStats.getErrorCount());
        }
      }
      // Holds the same monitor as stopScheduledUpdates, so publishing and clearing never overlap.
      synchronized (this) {
        if (stopped) {
          return;
        }
        REPLICATION_FACTOR_METRIC.setValues(replicationFactorPerDatabase);
        VOLUME_UUID_REPLICATION_FACTOR_METRIC.setValues(replicationFactorPerVolumeUuid);
        DATABASES_METRIC.setValues(presentPerDatabase);
        LAST_SCRUB_METRIC.setValues(lastScrubTimes);

        // Long device ids are turned into device-id= label arrays only here, after the stop check
        // has passed.
        Map<String[], Double> replicasPerDeviceMetric = new HashMap<>();
        for (Entry<Long, Long> entry :
            replicasPerDeviceId.entrySet()) {
          replicasPerDeviceMetric.put(new String[]{"device-id=" + entry.getKey()},
              (double) entry.getValue());
        }
        REPLICAS_BY_DEVICE_METRIC.setValues(
            replicasPerDeviceMetric);

        Map<String[], Double> volumesPerDomainMetric = new HashMap<>();
        for (Entry<String, Long> entry
            : volumesPerDomain.entrySet()) {
          volumesPerDomainMetric.put(new String[]{"domain=" + entry.getKey()},
              (double) entry.getValue());
        }
        VOLUMES_BY_DOMAIN_METRIC.setValues(volumesPerDomainMetric);

        FILE_ERROR_COUNT_METRIC.setValues(errorCountPerVolumeUuid);
      }
    } catch (ErrorResponseException e) {
      // Only retryable errors clear the metrics; other errors keep the last published values.
      if (ErrorClassifier.isRetryableException(e)) {
        clearMetrics();
      }
      // The error is logged at debug level whether or not the metrics were cleared.
      Logging.logError(Logging.LEVEL_DEBUG, this, e);
    }
  }

  /**
   * Static because all seven metrics are static, so clearing affects every updater instance that
   * shares them.
   */
  private static void clearMetrics() {
    LAST_SCRUB_METRIC.clear();
    REPLICATION_FACTOR_METRIC.clear();
    VOLUME_UUID_REPLICATION_FACTOR_METRIC.clear();
    DATABASES_METRIC.clear();
    REPLICAS_BY_DEVICE_METRIC.clear();
    VOLUMES_BY_DOMAIN_METRIC.clear();
    FILE_ERROR_COUNT_METRIC.clear();
  }
}
