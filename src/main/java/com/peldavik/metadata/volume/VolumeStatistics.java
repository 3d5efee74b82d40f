/*
 * A read-only view of a volume's counts, versions and isolation flag; DEFAULT reuses the
 * accounting layer's default value.
 */
package com.peldavik.metadata.volume;

import com.peldavik.metadata.accounting.AccountingValue;

/**
 * Interface for volume statistics
 */
public interface VolumeStatistics {
  public static final VolumeStatistics DEFAULT = AccountingValue.DEFAULT;

  long getFileCount();

  long getErrorCount();

  long getDirectoryCount();

  long getSpecialFileCount();

  long getUnlinkedFileCount();

  long getReplicaCount();

  long getSegmentCount();

  long getTreeVersion();

  long getCurrentSnapshotVersion();

  boolean isIsolated();
}
