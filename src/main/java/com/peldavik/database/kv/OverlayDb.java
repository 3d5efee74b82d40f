/*
 * Serves one table as an in-memory OverlayMap layered over an on-disk CheckpointFileSet. Point
 * reads consult memory first and reach disk only when memory holds no record for the key, so a
 * memory tombstone hides any disk value. Range reads merge both layers through MergeIterator with
 * memory listed first, and every iterator handed out is recorded in openIterators so close can
 * shut it down. Writes and deletes go to the memory layer, and each memory-layer change feeds its
 * returned size delta into the per-table size gauge. Snapshots push layers, aggregate scans a
 * layer-limited memory view plus disk into a ScanTask, and dropTable switches the checkpoint
 * before dropping the oldest memory layer.
 */
package com.peldavik.database.kv;

import com.google.common.collect.Sets;
import com.google.protobuf.Message;
import com.peldavik.metrics.Counter;
import com.peldavik.metrics.CounterMetric;
import com.peldavik.metrics.GaugeMetric;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.database.DatabaseLogKeys;
import com.peldavik.checkpoint.Checksum;
import com.peldavik.db.checkpoint.CheckpointFileSet;
import com.peldavik.db.checkpoint.DiskCursorState;
import com.peldavik.db.overlay.CursorOptions;
import com.peldavik.db.overlay.OverlayMap;
import com.peldavik.checkpoint2.ScanTask;
import com.peldavik.database2.DirectoryTreeIterator;
import com.peldavik.database2.IndexRecord;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.DBDATAMODEL.CheckpointHeader;
import com.peldavik.proto.Metrics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class OverlayDb {
  public static final GaugeMetric inMemorySizeMetric =
      new GaugeMetric("/db/in_memory_size_bytes", Metrics.MetricDescription.Unit.BYTES, "Current in-memory database size");

  public static final CounterMetric memLookupsMetric =
      new CounterMetric(
          "/db/lookups_from_memory", Metrics.MetricDescription.Unit.NO_UNIT, "Total number memory lookups");

  public static final CounterMetric diskLookupsMetric =
      new CounterMetric(
          "/db/lookups_from_disk", Metrics.MetricDescription.Unit.NO_UNIT, "Total number disk lookups");

  private static final BooleanConstant protoValueCacheEnabled = new BooleanConstant("db.enableProtoValueCache", false);

  private final OverlayMap memTable;
  private final BlockFormat comparator;
  private final String tableKey;
  private final CheckpointFileSet diskStore;
  private final Counter memLookupCounter;
  private final Counter diskLookupCounter;
  private final Counter sizeGauge;
  private final boolean useProtoValues;

  /**
   * Concurrent set, so close can iterate it while each MergeIterator removes itself via
   * removeIterator without a ConcurrentModificationException.
   */
  private final Set<ManagedIterator> openIterators;

  public OverlayDb(
      String dbKey,
      String databaseDir,
      String tableKey,
      CheckpointHeader.Version version,
      BlockFormat comparator) {
    this(dbKey, databaseDir, tableKey, version, comparator, new OverlayMap(comparator));
  }

  OverlayDb(
      String dbKey,
      String databaseDir,
      String tableKey,
      CheckpointHeader.Version version,
      BlockFormat comparator,
      OverlayMap memTable) {
    this.tableKey = tableKey;
    this.comparator = comparator;
    this.memTable = memTable;
    this.diskStore = new CheckpointFileSet(dbKey, databaseDir, tableKey, version, comparator);
    this.openIterators = Sets.newConcurrentHashSet();

    String logKey = DatabaseLogKeys.forDatabase(dbKey, tableKey);
    this.memLookupCounter = memLookupsMetric.counter(logKey);
    this.diskLookupCounter = diskLookupsMetric.counter(logKey);
    this.sizeGauge = inMemorySizeMetric.counter(logKey);
    // Read once here, so changing the constant later does not affect an existing table.
    this.useProtoValues = protoValueCacheEnabled.get();
  }

  // Table content
  public boolean containsKey(final byte[] key) {
    memLookupCounter.increment();
    IndexRecord rec = memTable.get(key);
    // Any memory record decides the answer, including a tombstone, which reports false without
    // touching disk.
    if (rec != null) {
      return !rec.isDeleted();
    }

    diskLookupCounter.increment();
    return diskStore == null ? false : diskStore.contains(key);
  }

  public byte[] get(final byte[] key) {
    memLookupCounter.increment();
    IndexRecord rec = memTable.get(key);
    if (rec != null) {
      return rec.isDeleted() ? null : rec.getValue();
    }

    diskLookupCounter.increment();
    return diskStore == null ? null : diskStore.get(key);
  }

	public Message getAsProto(final byte[] key, final Message defaultInstance) {
	    memLookupCounter.increment();
	    IndexRecord rec = memTable.get(key);
	    // A deleted record yields null exactly as an absent key would, so callers cannot tell the
	    // two apart.
	    if (rec != null) {
	      if (rec.isDeleted()) {
	        return null;
	      }
	      return rec.getMessage(defaultInstance);
	    }
	    diskLookupCounter.increment();
	    return diskStore == null ? null : diskStore.getMessage(key, defaultInstance);
	}

  // returns an iterator merging the memory and disk layers between fromKey and toKey.
  public DirectoryTreeIterator newIterator(
      final byte[] fromKey,
      final boolean inclusiveFrom,
      final byte[] toKey,
      final boolean inclusiveTo,
      final boolean descending) {
    return newIterator(fromKey, inclusiveFrom, toKey, inclusiveTo, descending, null, null);
  }

  // like above, additionally passing iteratorMessage to the disk layer and cursorOptions to both layers.
  public DirectoryTreeIterator newIterator(
      final byte[] fromKey,
      final boolean inclusiveFrom,
      final byte[] toKey,
      final boolean inclusiveTo,
      final boolean descending,
      final Message iteratorMessage,
      final CursorOptions cursorOptions) {
    // The order check runs only when fromKey is a non-empty array and toKey is non-null, so open
    // bounds are never compared.
    assert fromKey == null
        || fromKey.length == 0
        || toKey == null
        || comparator.compare(fromKey, toKey) <= 0
        : "from (" + Arrays.toString(fromKey) + ") must be less or equal to (" + Arrays.toString(toKey) + ")";
    // An empty array means an open bound and becomes null. For example, fromKey = {} and toKey =
    // {5} scan from the start up to key {5}.
    byte[] from = fromKey == null || fromKey.length != 0 ? fromKey : null;
    byte[] to = toKey == null || toKey.length != 0 ? toKey : null;
    List<DirectoryTreeIterator> iterators = new ArrayList<>(2);
    // Memory is added first because MergeIterator keeps the earlier source on equal keys and skips
    // the later one, so newer memory values shadow disk values for the same key.
    iterators.add(memTable.range(from, inclusiveFrom, to, inclusiveTo, true, !descending, cursorOptions));
    if (diskStore != null) {
      // Both layers get the same direction flag, which they must honour: the merge assumes each
      // source yields keys in the order it is picking.
      iterators.add(diskStore.iteratorWithMessageFilter(from, inclusiveFrom, to, inclusiveTo, !descending, iteratorMessage, cursorOptions));
    }
    // Tombstones are dropped here (keepTombstones is false), so deleted keys never reach the
    // caller even when disk still holds a value.
    MergeIterator iterator = new MergeIterator(iterators, comparator, descending, false, this);
    openIterators.add(iterator);

    return iterator;
  }

  // Mutation
  public void put(byte[] key, byte[] value, Message proto) {
    // A proto with no value bytes is rejected, because a null value below is stored as a tombstone
    // and the proto would be lost.
    assert proto == null || value != null : "insert proto-only entries is not supported";
    KeyValueEntry entry;
    // A null value writes a null entry, which is the same tombstone that delete writes.
    if (value == null) {
      entry = null;
    } else {
      entry = useProtoValues? new ProtoKeyValueEntry(key, value, proto) : KeyValueEntry.create(key, value, proto);
    }
    long sizeDelta = memTable.put(key, entry);
    sizeGauge.add(sizeDelta);
  }

  /**
   * Same as put but stores under an explicit version; there is no assertion here, so a proto
   * passed with a null value is silently discarded.
   */
  public void putVersioned(int version, byte[] key, byte[] value, Message proto) {
    KeyValueEntry entry;
    if (value == null) {
      entry = null;
    } else {
      entry = useProtoValues? new ProtoKeyValueEntry(key, value, proto) : KeyValueEntry.create(key, value, proto);
    }
    long sizeDelta = memTable.put(version, key, entry);
    sizeGauge.add(sizeDelta);
  }

  public void delete(final byte[] key) {
    long sizeDelta = memTable.put(key, null); // writes a tombstone
    sizeGauge.add(sizeDelta);
  }

  public int createSnapshot() {
    // Returns the layer number reported by pushLayer.
    return memTable.pushLayer();
  }

  public long aggregate(String aggregateDir,
                        int cutoffLayer,
                        Checksum checksum,
                        CheckpointHeader.Version version,
                        boolean checksum2N)
      throws ErrorResponseException {
    ScanTask workerTask = new ScanTask(aggregateDir, tableKey, version, checksum2N);

    // The merge iterator is registered in openIterators by openIterator and closed by
    // try-with-resources once the scan finishes or throws.
    try (com.peldavik.db.checkpoint.MergeIterator merge = openIterator(null, cutoffLayer)) {
      return workerTask.scan(merge, checksum);
    }
  }

  /** Switches to the new checkpoint file. */
  public void dropTable(String aggregateDir, CheckpointHeader.Version version) {
    // The oldest memory layer is removed only when the checkpoint was actually replaced; otherwise
    // memory is left intact.
    if (diskStore.switchCheckpoint(aggregateDir, version)) {
      // checkpoint was replaced, drop the oldest memory layer.
      sizeGauge.add(memTable.removeOldestLayer());
    }
  }

  /** Closes all open iterators and releases the memory and disk state of this table. */
  public void close(boolean dbDeleted) throws ErrorResponseException {
    for (ManagedIterator i : openIterators) {
      // Marking deletion before closing makes a later hasNext or next on a MergeIterator throw
      // UNKNOWN_RPC_TARGET instead of RETRY_OTHER_IMMEDIATELY.
      if (dbDeleted) {
        i.markDbDeleted();
      }
      i.close();
    }
    // The value returned by clear goes into the size gauge, the same way the size deltas from
    // writes do.
    sizeGauge.add(memTable.clear());
    if (diskStore != null) {
      diskStore.close(dbDeleted);
    }
  }

  public void removeIterator(ManagedIterator iterator) {
    boolean removed = openIterators.remove(iterator);
    // With assertions enabled, removing an iterator that was never registered, or removing it
    // twice, fails.
    assert removed : iterator + " not contained in iterators: " + openIterators;
  }


  protected com.peldavik.db.checkpoint.MergeIterator openIterator(final byte[] fromKey, final int cutoffLayer) {
    // As in newIterator, an empty fromKey means no lower bound.
    byte[] from = fromKey == null || fromKey.length != 0 ? fromKey : null;
    // The two returned bounds are used with the lower one inclusive and the upper one exclusive,
    // in ascending order.
    byte[][] scanBoundaries = comparator.splitBounds(from);

    final DirectoryTreeIterator memIterator = memTable.range(
        scanBoundaries[0], true, scanBoundaries[1], false, cutoffLayer, true, true, null);

    DiskCursorState diskState = null;
    if (diskStore != null) {
      diskState = diskStore.rangeIterator(scanBoundaries[0], scanBoundaries[1]);
    }

    com.peldavik.db.checkpoint.MergeIterator merge =
        new com.peldavik.db.checkpoint.MergeIterator(memIterator, diskState, comparator, true, this);

    // Registered like newIterator's iterators so close(boolean) also closes scans used by
    // aggregate.
    openIterators.add(merge);
    return merge;
  }


  /**
   * Returns the live set, not a copy, so callers see iterators added or removed afterwards.
   */
  Set<ManagedIterator> getOpenIterators() {
    return openIterators;
  }
}
