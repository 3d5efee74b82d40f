package com.peldavik.db.overlay;

import com.google.common.hash.BloomFilter;
import com.google.common.hash.Funnels;
import com.peldavik.database2.IndexRecord;

import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.LongAdder;

/**
 * One layer of an {@link OverlayMap}: the entries put while it was the top layer, a link to the
 * next older layer and the memory its puts accounted for.
 */
class OverlayLayer {

  /**
   * byte[] has no natural order, so the map must be built with a comparator.
   */
  final ConcurrentSkipListMap<byte[], IndexRecord> entries;

  // The next older layer, or null for the bottom layer.
  volatile OverlayLayer parent;

  // Keys put into this layer (null when the filter is disabled); lets lookups skip the layer.
  final KeyFilter bloomFilter;

  /**
   * A LongAdder because puts add to it concurrently. Its sum is not an atomic snapshot.
   */
  final LongAdder sizeDelta = new LongAdder();

  OverlayLayer(ConcurrentSkipListMap<byte[], IndexRecord> entries, OverlayLayer parent) {
    this.entries = entries;
    this.parent = parent;
    // Filter settings are read when the layer is created, so later changes affect only new layers.
    this.bloomFilter = OverlayMap.BLOOM_FILTER_ENABLED.get()
        ? new KeyFilter(OverlayMap.BLOOM_FILTER_TARGET_SIZE.get(),
            OverlayMap.BLOOM_FILTER_MAX_FALSE_POSITIVE_PROBABILITY.get())
        : null;
  }

  /** A bloom filter over the keys of a layer: no false negatives, some false positives. */
  static class KeyFilter {
    private final BloomFilter<byte[]> filter;

    KeyFilter(int expectedKeys, double falsePositiveProbability) {
      // Beyond expectedKeys insertions, the false-positive rate rises above the target.
      this.filter = BloomFilter.create(Funnels.byteArrayFunnel(), expectedKeys,
          falsePositiveProbability);
    }

    void add(byte[] key) {
      filter.put(key);
    }

    boolean isPresent(byte[] key) {
      // false means the key was never added. true may be wrong.
      return filter.mightContain(key);
    }
  }
}
