package com.peldavik.db.overlay;

import com.peldavik.database2.DirectoryTreeIterator;
import com.peldavik.database2.IndexRecord;
import com.peldavik.database.kv.MergeIterator;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.DoubleConstant;
import com.peldavik.constants.IntegerConstant;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Layered NavigableMaps acting as a single unit.
 * <li>Entries are inserted into the top layer, unless a layer is referenced explicitly.</li>
 * <li>Looking up values checks the top layer first, and potentially the older ones.</li>
 */
public class OverlayMap {

  static final BooleanConstant BLOOM_FILTER_ENABLED = new BooleanConstant(
      "db.overlay.enableBloomFilter", false);
  static final IntegerConstant BLOOM_FILTER_TARGET_SIZE = new IntegerConstant(
      "db.overlay.bloomFilterTargetSize", 100000);
  static final DoubleConstant BLOOM_FILTER_MAX_FALSE_POSITIVE_PROBABILITY = new DoubleConstant(
      "db.overlay.bloomFilterMaxFalsePositiveProbability", 0.01);

  private Comparator comparator;

  // Top layer of the database ranges.
  private OverlayLayer top;

  // Mapping from layer id to the OverlayLayers that are underlying the top layer.
  private final Map layers;

  private int layerCounter;

  /** Construct a new - initially empty - OverlayMap. */
  public OverlayMap(Comparator comparator) {
    this.comparator = comparator;
    top = new OverlayLayer(new ConcurrentSkipListMap(comparator),
        null);
    layers = new ConcurrentSkipListMap();
  }

  /**
   * Swap the internal top layer with a new, empty one. The old top layer becomes the parent of the
   * new top layer.
   *
   * @return An id that can be used to reference the old top layer.
   */
  public int pushLayer() {
    // The old top is registered under the current counter before being wrapped, so the returned id
    // addresses exactly the layer that stops receiving top-level puts.
    layers.put(layerCounter, top);
    this.top = new OverlayLayer(new ConcurrentSkipListMap(comparator), top);
    return layerCounter++;
  }

  /**
   * Remove the oldest overlay layer, if one exists, and unlink it's parent. Note: This method is
   * unsafe while other methods might be used concurrently.
   *
   * @return The memory size delta in bytes of the operation.
   */
  public long removeOldestLayer() {
    assert (top.parent != null) : "There must always be at least two layers";
    assert (!layers.isEmpty()) : "The underlying map can't be empty";
    OverlayLayer node = top;
    // Walk to the layer whose parent is the bottom layer; cutting that link detaches the oldest
    // layer from lookup and range chains. The asserts guarantee node.parent is non-null on entry.
    while (node.parent.parent != null) {
      node = node.parent;
    }
    node.parent = null;
    // Returns the oldest OverlayLayer.
    Iterator it = layers.entrySet().iterator();
    // The layers map is a skip list keyed by ascending layer id, so the first entry is the oldest
    // pushed layer, the same one just unlinked from the parent chain.
    OverlayLayer oldestLayer = (OverlayLayer) ((Map.Entry)it.next()).getValue();
    it.remove();
    // Negated because dropping the layer frees the memory its puts accounted for, e.g. a layer
    // that grew by 300 bytes yields -300.
    return -oldestLayer.sizeDelta.longValue();
  }

  /** Remove all layers. Note: This method is unsafe while other methods might be used concurrenly*/
  public long clear() {
    long totalSizeDelta = top.sizeDelta.longValue();
    for ( OverlayLayer layer : (Collection<OverlayLayer>) layers.values() ) {
    	totalSizeDelta += layer.sizeDelta.longValue();
    }
    layers.clear();
    layerCounter = 0;
    // After clear() top is a fresh empty layer, so put(key, record) and get(key) still reach a layer.
    top = new OverlayLayer(new ConcurrentSkipListMap(comparator),
        null);
    return -totalSizeDelta;
  }

  /**
   * Add a new - or update an existing - entry to the top layer of the OverlayMap.
   * A null record represents a deletion.
   * @return The memory size delta in bytes of this operation.
   */
  public long put(byte[] key, IndexRecord record) {
    return putInto(top, key, record);
  }

  /**
   * Add a new - or update an existing - entry to the OverlayMap beneath the top layer.
   * A null record represents a deletion.
   * @return The memory size dela in bytes of this operation.
   */
  public long put(int rangeId, byte[] key, IndexRecord record) {
    return putInto((OverlayLayer) layers.get(rangeId), key, record);
  }

  /**
   * Helper method to add an entry to the given layer.
   * @param layer A layer of the OverlayMap
   * @param key The new or updated key.
   * @param record The new or updated value referenced by the key.
   * @return The memory size delta in bytes of this operation.
   */
  private  long putInto(OverlayLayer layer, byte[] key, IndexRecord record) {
    // The key is added to the filter even for deletions, so find() still visits this layer and
    // sees the tombstone.
    if (layer.bloomFilter != null) {
      layer.bloomFilter.add(key);
    }
    long delta = 0;
    if (record == null) {
      // A deletion stores a tombstone rather than removing the key, so find() stops at this layer
      // instead of falling through to an older value.
      IndexRecord existing = layer.entries.put(key, BucketRequest.TOMBSTONE);
      if (existing == null) {
        // A fresh tombstone costs only the key bytes; replacing a tombstone with another changes
        // nothing.
        delta = key.length;
      } else if (existing != BucketRequest.TOMBSTONE) {
        // Replacing a live record frees its memory while the key bytes stay counted, e.g. a
        // 40-byte record gives -40.
        delta = -existing.getMemorySize();
      }
    } else {
      IndexRecord existing = layer.entries.put(key, record);
      if (existing == null) {
        // A brand-new key is charged for key and record, e.g. a 16-byte key with a 40-byte record
        // gives +56.
        delta = key.length + record.getMemorySize();
      } else if (existing == BucketRequest.TOMBSTONE) {
        delta = record.getMemorySize();
      } else {
        delta = record.getMemorySize() - existing.getMemorySize();
      }
    }
    layer.sizeDelta.add(delta);
    return delta;
  }

  /** Return the newest record for the given key or null if none is found. */
  public IndexRecord get(byte[] key) {
    return find(key, top);
  }

  /**
   * Return the newest record for the given key from the layer referenced by the rangeId. If no
   * record is found, in the layer referenced by the rangeId, the search continues towards older
   * layers, returning null if no more layers are present.
   */
  public IndexRecord get(byte[] key, int rangeId) {

    return find(key, (OverlayLayer) layers.get(rangeId));
  }

  /**
   * Traverse all layers from top to bottom. Returning a deletion marker if one is found or the
   * first non-null value.
   */
  private static IndexRecord find(byte[] key, OverlayLayer layer) {
    while ( layer != null ) {
      // A layer is only skipped when its filter rules the key out; without a filter every layer is
      // probed.
      if ( layer.bloomFilter == null || layer.bloomFilter.isPresent(key) ) {
        IndexRecord record = layer.entries.get(key);
        // A tombstone is non-null and is returned as is, so callers see a deletion instead of an
        // older value below it.
        if ( record != null ) {
          return record;
        }
      }
      layer = layer.parent;
    }
    return null;
  }

  /** Iterate over the range starting at the head of the top layer. */
  public DirectoryTreeIterator range(byte[] lowerKey, boolean lowerExclusive, byte[] upperKey,
      boolean upperExclusive, boolean uniqueHint, boolean forward, CursorOptions cursorOptions) {
    return range(lowerKey, lowerExclusive, upperKey, upperExclusive, top, uniqueHint, forward, cursorOptions);
  }

  /** Iterate over the values starting at the head of the overlay layer referenced by 'rangeId'. */
  public DirectoryTreeIterator range(byte[] lowerKey, boolean lowerExclusive, byte[] upperKey,
      boolean upperExclusive, int rangeId, boolean uniqueHint, boolean forward,
      CursorOptions cursorOptions) {
    return range(lowerKey, lowerExclusive, upperKey, upperExclusive,
        (OverlayLayer) layers.get(rangeId), uniqueHint, forward, cursorOptions);
  }

  /**
   * Iterate over the OverlayMap starting at the given layer. Lookups are performed from newest to
   * oldest entries.
   */
  private DirectoryTreeIterator range(byte[] lowerKey, boolean lowerExclusive, byte[] upperKey,
      boolean upperExclusive, OverlayLayer layer, boolean uniqueHint, boolean forward,
      CursorOptions cursorOptions) {
    // One iterator per layer, collected newest first; MergeIterator combines them with the map's
    // comparator.
    ArrayList underlying = new ArrayList();
    while ( layer != null ) {
      if ( lowerKey != null && upperKey != null ) {
        if ( forward ) {
          underlying.add(new OverlayEntryIterator(
              layer.entries.subMap(lowerKey, lowerExclusive, upperKey, upperExclusive).entrySet(),
              cursorOptions));
        } else {
          // The descending view reverses bounds, so the upper key comes first in subMap.
          underlying.add(new OverlayEntryIterator(
              layer.entries.descendingMap().subMap(upperKey, upperExclusive, lowerKey, lowerExclusive).entrySet(),
              cursorOptions));
        }
      } else if ( Objects.isNull(lowerKey) && Objects.isNull(upperKey) ) {
        if ( forward ) {
          underlying.add(new OverlayEntryIterator(layer.entries.entrySet(), cursorOptions));
        } else {
          underlying.add(new OverlayEntryIterator(
              layer.entries.descendingMap().entrySet(), cursorOptions));
        }
      } else if ( lowerKey != null && Objects.isNull(upperKey) ) {
        if ( forward ) {
          underlying.add(new OverlayEntryIterator(
              layer.entries.tailMap(lowerKey, lowerExclusive).entrySet(), cursorOptions));
        } else {
          // In descending order, keys at or beyond lowerKey form the head of the reversed map.
          underlying.add(new OverlayEntryIterator(
              layer.entries.descendingMap().headMap(lowerKey, lowerExclusive).entrySet(), cursorOptions));
        }
      } else {
        if ( forward ) {
          underlying.add(new OverlayEntryIterator(
              layer.entries.headMap(upperKey, upperExclusive).entrySet(), cursorOptions));
        } else {
          // In descending order, keys up to upperKey form the tail of the reversed map.
          underlying.add(new OverlayEntryIterator(
              layer.entries.descendingMap().tailMap(upperKey, upperExclusive).entrySet(), cursorOptions));
        }
      }
      layer = layer.parent;
    }
    return new MergeIterator(underlying, comparator, !forward, uniqueHint, null);
  }
}
