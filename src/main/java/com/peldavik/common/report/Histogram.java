package com.peldavik.common.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A distribution of files over buckets. Collected by a query as a one-dimension {@link DataCube}
 * (bucket upper bound to aggregated values); in a report, per-tier distributions merged into one
 * whose buckets hold one record per tier, in the order the tiers were added.
 */
public class Histogram extends DataCube {

  private final long[] bounds;
  private final TreeMap<Long, List<FileRecord>> buckets = new TreeMap<>();

  /** An empty histogram collecting into the given buckets (upper bounds, ascending). */
  public Histogram(long[] bounds) {
    super(List.of("bucket"), namesOf(StatField.values()));
    this.bounds = bounds;
  }

  /**
   * Record order in each bucket follows the map's iteration order, so pass an ordered map such as
   * MapBuilder's. The bounds are empty, so this histogram only serves entries().
   */
  Histogram(Map<String, Map<Long, RedundancyStats>> distributionsByTier) {
    this(new long[0]);
    // First pass: the union of all tiers' bucket keys, ascending through the TreeMap.
    for (Map.Entry<String, Map<Long, RedundancyStats>> tier : distributionsByTier.entrySet()) {
      for (Long bucket : tier.getValue().keySet()) {
        buckets.put(bucket, new ArrayList<>());
      }
    }
    // Every bucket gets a record of each tier, one without stats where the tier has no files
    // there, so the series of all tiers line up with the buckets.
    for (Map.Entry<String, Map<Long, RedundancyStats>> tier : distributionsByTier.entrySet()) {
      for (Map.Entry<Long, List<FileRecord>> bucket : buckets.entrySet()) {
        // With tiers HDD {0, 4096} and SSD {4096}, bucket 0 holds HDD's stats and an SSD record
        // with null stats.
        bucket.getValue().add(new FileRecord(tier.getKey(), tier.getValue().get(bucket.getKey())));
      }
    }
  }

  /** The values of the bucket the value falls into. */
  public RedundancyStats statsFor(long value) {
    // The value is mapped to its bucket bound first, so any value in (4 KiB, 64 KiB] reads the 64
    // KiB cell of dimension 0.
    return statsFor(newCell().add(0, FileCube.bucket(bounds, value)));
  }

  public int size() {
    return buckets.size();
  }

  public Set<Map.Entry<Long, List<FileRecord>>> entries() {
    return buckets.entrySet();
  }

  public static String tierKey(StorageType type) {
    return type.name();
  }

  /** The tier of a key made by {@link #tierKey}, null for any other name. */
  public static StorageType toStorageType(String name) {
    // Unlike valueOf, an unknown or null name returns null instead of throwing.
    for (StorageType type : StorageType.values()) {
      if (tierKey(type).equals(name)) {
        return type;
      }
    }
    return null;
  }
}
