/*
 * Remembers, per device id, the latest replica set version recorded for deleted replicas. Each
 * entry expires KEEP_ALIVE_TIME after the base time given when it was recorded. purgeExpired
 * removes expired entries at most once per MIN_PURGE_INTERVAL and publishes the entry count to a
 * per-resource gauge.
 */
package com.peldavik.data.capability;

import com.google.protobuf.ByteString;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.Clock;
import com.peldavik.metrics.Counter;
import com.peldavik.metrics.GaugeMetric;
import com.peldavik.proto.Metrics;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

public class ReplicaDeleteVersions {
  static final TimeConstant KEEP_ALIVE_TIME =
      new TimeConstant("data.replicaDeleteVersion.keepAliveTime", 10, TimeUnit.MINUTES);

  static final TimeConstant MIN_PURGE_INTERVAL =
      new TimeConstant("data.replicaDeleteVersion.minimalPurgeInterval", 1, TimeUnit.MINUTES);

  private static final GaugeMetric versionCountMetric = new GaugeMetric(
      "/data/replica_delete_version/count", Metrics.MetricDescription.Unit.NO_UNIT,
      "Current number of replica set versions for deleted replicas");

  /**
   * Sentinel returned by getVersion when a device has no entry.
   */
  static final long NO_VERSION = -42;

  private final ConcurrentMap<ByteString, VersionEntry> versions;


  private final Counter metric;
  private long nextPurgeTime;

  public ReplicaDeleteVersions(String resourceName) {
    // Times in this class are in seconds, so the clock's milliseconds are divided by 1000.
    nextPurgeTime = Clock.currentTimeMillis() / 1000 + MIN_PURGE_INTERVAL.getInS();

    metric = versionCountMetric.counter(resourceName);
    versions = new ConcurrentHashMap<>();
  }

  void recordVersion(ByteString deviceId, long version, long baseTimeInS) {
    // compute runs VersionUpdater atomically for the key, so an entry is replaced only by a higher
    // version.
    versions.compute(deviceId, new VersionUpdater(this, version, baseTimeInS));
  }

  long getVersion(ByteString deviceId) {
    VersionEntry versionEntry = versions.get(deviceId);
    return versionEntry == null ? NO_VERSION : versionEntry.version;
  }

  void removeVersion(ByteString deviceId, long version) {
    // VersionEntry equality compares only the version, so the zero expiry is ignored;
    // removeVersion(d, 7) removes an entry with version 7 but leaves one with version 8.
    versions.remove(deviceId, new VersionEntry(version, 0));
  }

  void purgeExpired(long currentInS) {
    // Example: with a 60 s interval, a call at 1000 purges and moves the next purge to 1060; calls
    // before then only refresh the gauge.
    if (nextPurgeTime <= currentInS) {
      nextPurgeTime = currentInS + MIN_PURGE_INTERVAL.getInS();

      for (Iterator<VersionEntry> i = versions.values().iterator(); i.hasNext(); ) {
        VersionEntry v = i.next();
        if (v.expiry <= currentInS) {
          i.remove();
        }
      }
    }
    metric.set(versions.size());
  }

  int size() {
    return versions.size();
  }
}
