package com.peldavik.common.report;

/** The aggregated values of one histogram bucket on one storage tier. */
public class FileRecord {

  private final String storageTypeName;
  private final RedundancyStats stats;

  public FileRecord(String storageTypeName, RedundancyStats stats) {
    this.storageTypeName = storageTypeName;
    this.stats = stats;
  }

  public String getStorageTypeName() {
    return storageTypeName;
  }

  /**
   * Null for a tier without files in that bucket of a merged Histogram.
   */
  public RedundancyStats getStats() {
    return stats;
  }
}
