package com.peldavik.metadata.accounting;

import com.google.common.primitives.Longs;
import com.google.protobuf.InvalidProtocolBufferException;
import com.peldavik.database.kv.ByteComparators;
import com.peldavik.database.store.IndexComponent;
import com.peldavik.database2.DirectoryTreeIterator;
import com.peldavik.database2.IndexRecord;
import com.peldavik.database2.IndexRecord2;
import com.peldavik.database2.ReplicaManager;
import com.peldavik.database2.Store;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.volume.VolumeAccounting;
import com.peldavik.metadata.volume.VolumeStatistics;
import com.peldavik.proto.ACCOUNTINGDATAMODEL;
import com.peldavik.proto.DBDATAMODEL;
import com.peldavik.proto.RPC;
import com.peldavik.replication.log.LogSequenceNumber;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The accounting of a volume held in memory: the volume counters of index 0 (8-byte longs under
 * the keys of {@link VolumeAccounting#ACCOUNTING_KEYS}) and the usage values of index 4 (keys
 * prefixed by their {@link IndexKind}, values stored as ACCOUNTINGDATAMODEL.Usage).
 *
 * The operations of a transaction (PutValueOp, MergeRequest, ScopedAddDeltaOp, IndexRecordSource,
 * LoadAccountingOp) change a value here when their update is sequenced and write its new absolute
 * value, annotated with the change, so the next update builds on it; applying a logged update sets
 * the value unless a later one has already changed it. Listeners are told of the changes applied.
 */
public class IndexStore implements IndexComponent {

  /**
   * These are the only indexes this component keeps. apply ignores updates for other indexes and
   * for keys it does not know.
   */
  static final int COUNTER_INDEX = 0;
  static final int USAGE_INDEX = 4;

  private static final int[] indexIds = new int[] {COUNTER_INDEX, USAGE_INDEX};

  /** The counter keys, flattened. */
  private static final List<byte[]> counterKeys = new ArrayList<>();

  static {
    // An entry of ACCOUNTING_KEYS is either one key or an array of keys. They are flattened here
    // so that isValidKey, load and LoadAccountingOp see every counter key.
    for (Object key : VolumeAccounting.ACCOUNTING_KEYS) {
      if (key instanceof byte[][]) {
        counterKeys.addAll(Arrays.asList((byte[][]) key));
      } else {
        counterKeys.add((byte[]) key);
      }
    }
  }

  /** A value with the number of changes it has seen and the LSN of the last one. */
  private static final class Versioned<T> {
    final T value;
    /**
     * Starts at 1 on the first set and rises by one per change. load resets it to 1.
     */
    final long version;
    /**
     * Null for a local commit applied before it is logged.
     */
    final LogSequenceNumber lsn;

    Versioned(T value, long version, LogSequenceNumber lsn) {
      this.value = value;
      this.version = version;
      this.lsn = lsn;
    }
  }

  private final ReplicaManager volume;
  /**
   * Byte arrays have identity equality, so the maps need a content comparator to find keys.
   */
  private final ConcurrentSkipListMap<byte[], Versioned<Long>> counts =
      new ConcurrentSkipListMap<>(ByteComparators.LEXICOGRAPHIC);
  private final ConcurrentSkipListMap<byte[], Versioned<AccountingValue>> usage =
      new ConcurrentSkipListMap<>(ByteComparators.LEXICOGRAPHIC);
  private final List<AccountingListener> listeners = new CopyOnWriteArrayList<>();
  private volatile LogSequenceNumber lastAppliedLsn = LogSequenceNumber.INITIAL;

  public IndexStore(ReplicaManager volume) {
    this.volume = volume;
  }

  /** True for the keys of the volume counters. */
  public static boolean isValidKey(byte[] key) {
    for (byte[] counterKey : counterKeys) {
      if (Arrays.equals(counterKey, key)) {
        return true;
      }
    }
    return false;
  }

  /** The value of a volume counter, 0 if it was never set. */
  public long getCount(byte[] key) {
    Versioned<Long> count = counts.get(key);
    return count == null ? 0 : count.value;
  }

  /** The usage under a prefixed key, null if there is none. */
  public VolumeStatistics get(byte[] key) {
    return getValue(key);
  }

  public AccountingValue getValue(byte[] key) {
    Versioned<AccountingValue> value = usage.get(key);
    return value == null ? null : value.value;
  }

  /** The usage entries (prefixed key and value) in key order. */
  public Iterable<Map.Entry<byte[], VolumeStatistics>> entries() {
    List<Map.Entry<byte[], VolumeStatistics>> entries = new ArrayList<>(usage.size());
    for (Map.Entry<byte[], Versioned<AccountingValue>> entry : usage.entrySet()) {
      entries.add(new AbstractMap.SimpleImmutableEntry<>(entry.getKey(), entry.getValue().value));
    }
    return entries;
  }

  /**
   * Sets a volume counter to the value for the update sequenced at lsn and returns the version of
   * the counter's value this makes.
   */
  public synchronized long getTreeNodeVersion(LogSequenceNumber lsn, byte[] key, long value) {
    Versioned<Long> old = counts.get(key);
    // The first set gives version 1 and each later one adds 1, so the third set returns 3.
    long version = old == null ? 1 : old.version + 1;
    counts.put(key, new Versioned<>(value, version, lsn));
    return version;
  }

  /** Adds a delta to a volume counter for the update sequenced at lsn; returns the new value. */
  synchronized long addCount(LogSequenceNumber lsn, byte[] key, long delta) {
    long value = getCount(key) + delta;
    // The lock is reentrant, so the read and the write are one step. Two deltas of +1 on a count
    // of 4 give 6.
    getTreeNodeVersion(lsn, key, value);
    return value;
  }

  /** Sets a usage value for the update sequenced at lsn; returns the value it replaced. */
  synchronized AccountingValue putUsage(LogSequenceNumber lsn, byte[] key, AccountingValue value) {
    Versioned<AccountingValue> old = usage.get(key);
    // An empty value is removed rather than stored, so no key ever holds an empty usage.
    if (value.isEmpty()) {
      usage.remove(key);
    } else {
      usage.put(key, new Versioned<>(value, old == null ? 1 : old.version + 1, lsn));
    }
    // Returns EMPTY, never null, so callers can take the difference directly.
    return old == null ? AccountingValue.EMPTY : old.value;
  }

  /** Adds a usage delta for the update sequenced at lsn; returns the new value. */
  synchronized AccountingValue mergeUsage(LogSequenceNumber lsn, byte[] key, AccountingValue delta) {
    AccountingValue old = getValue(key);
    // With no stored value, the delta itself becomes the value.
    AccountingValue value = old == null ? delta : old.add(delta);
    putUsage(lsn, key, value);
    return value;
  }

  /** The keys of the usage values, for an operation that replaces them all. */
  Collection<byte[]> usageKeys() {
    // A copy, so callers can put and remove values while iterating over it.
    return new ArrayList<>(usage.keySet());
  }

  static List<byte[]> counterKeys() {
    return counterKeys;
  }

  static IndexRecord2 toCounterRecord(byte[] key, long value, Collection annotations) {
    // a counter of 0 is written without value
    return new IndexRecord2(COUNTER_INDEX, key, value == 0 ? null : Longs.toByteArray(value), null,
        annotations);
  }

  static IndexRecord2 toUsageRecord(byte[] key, AccountingValue value, Collection annotations) {
    ACCOUNTINGDATAMODEL.Usage usage = value.toUsage();
    // An empty value is written without a value, the same form apply reads as a removal.
    return new IndexRecord2(USAGE_INDEX, key, value.isEmpty() ? null : usage.toByteArray(),
        value.isEmpty() ? null : usage, annotations);
  }

  /**
   * Registers a listener that is told of every accounting change applied from now on, and returns
   * the LSN of the last update applied before it.
   */
  public synchronized LogSequenceNumber getLastProcessedLsn(AccountingListener listener) {
    // Synchronized with apply, so no update falls between the returned LSN and the first change
    // the listener hears of.
    listeners.add(listener);
    return lastAppliedLsn;
  }

  /** Ends the accounting sessions: the registered listeners are told of no further changes. */
  public void commit() {
    listeners.clear();
  }

  synchronized void removeListener(AccountingListener listener) {
    listeners.remove(listener);
  }

  // IndexComponent interface

  @Override
  public int[] getIndexIds() {
    return indexIds;
  }

  @Override
  public void open(boolean isDebugMode) {
  }

  @Override
  public void close() {
  }

  @Override
  public void clear() {
    counts.clear();
    usage.clear();
  }

  @Override
  public synchronized void load(Store store) throws ErrorResponseException {
    // Starts from nothing, so keys absent from the store do not survive a load.
    clear();
    LogSequenceNumber lsn = store.getLsn();
    for (byte[] key : counterKeys) {
      byte[] value = store.get(COUNTER_INDEX, key);
      if (value != null) {
        // Every loaded value gets version 1 and the store's LSN. A logged update then replaces it
        // only if its LSN is not below that one.
        counts.put(key, new Versioned<>(Longs.fromByteArray(value), 1, lsn));
      }
    }
    for (IndexKind kind : IndexKind.values()) {
      // The bare prefix byte lists every entry of that kind.
      try (DirectoryTreeIterator iter = store.queryPrefix(USAGE_INDEX, kind.addPrefixToKey(new byte[0]),
          ACCOUNTINGDATAMODEL.Usage.getDefaultInstance())) {
        while (iter.hasNext()) {
          IndexRecord next = iter.next();
          usage.put(next.getKey(), new Versioned<>(parseUsage(next.getValue()), 1, lsn));
        }
      }
    }
    // A store without an LSN counts as having applied nothing.
    lastAppliedLsn = lsn == null ? LogSequenceNumber.INITIAL : lsn;
  }

  @Override
  public void save(Store store) {
    for (Map.Entry<byte[], Versioned<Long>> entry : counts.entrySet()) {
      long value = entry.getValue().value;
      // A count of 0 is deleted rather than stored, matching toCounterRecord.
      store.put(COUNTER_INDEX, entry.getKey(), value == 0 ? null : Longs.toByteArray(value));
    }
    for (Map.Entry<byte[], Versioned<AccountingValue>> entry : usage.entrySet()) {
      AccountingValue value = entry.getValue().value;
      store.put(USAGE_INDEX, entry.getKey(), value.isEmpty() ? null : value.toUsage().toByteArray());
    }
  }

  @Override
  public synchronized void apply(LogSequenceNumber lsn, int indexId, IndexRecord2 update)
      throws ErrorResponseException {
    if (indexId == COUNTER_INDEX && isValidKey(update.getKey())) {
      Versioned<Long> current = counts.get(update.getKey());
      // an update sequenced after this one has already set the value; a local commit (applied
      // before it is logged, without an LSN) is the newest
      if (lsn == null || current == null || current.lsn == null || current.lsn.compareTo(lsn) <= 0) {
        // A missing value means 0, since a counter of 0 is written without one.
        long value = update.getValue() == null ? 0 : Longs.fromByteArray(update.getValue());
        counts.put(update.getKey(),
            new Versioned<>(value, current == null ? 1 : current.version + 1, lsn));
      }
      // Only the annotation whose type matches the key reaches listeners. Operation and
      // version-check annotations are ignored.
      for (DBDATAMODEL.Record.RecordAnnotation annotation
          : (Collection<DBDATAMODEL.Record.RecordAnnotation>) update.getAnnotations()) {
        AnnotationType type = AnnotationType.forNumber(annotation.getType());
        if (type != null && type == AnnotationType.forVolumeKey(update.getKey())) {
          for (AccountingListener listener : listeners) {
            listener.addDelta(update.getKey(), annotation.getLongValue());
          }
        }
      }
    } else if (indexId == USAGE_INDEX && IndexKind.valueOf(update.getKey()) != null) {
      Versioned<AccountingValue> current = usage.get(update.getKey());
      // Same ordering rule as for counters: a null LSN always applies, and an older LSN never
      // replaces a newer value.
      if (lsn == null || current == null || current.lsn == null || current.lsn.compareTo(lsn) <= 0) {
        // A missing value means the usage is empty, so the key is removed.
        if (update.getValue() == null) {
          usage.remove(update.getKey());
        } else {
          usage.put(update.getKey(), new Versioned<>(parseUsage(update.getValue()),
              current == null ? 1 : current.version + 1, lsn));
        }
      }
      // The delta comes from the annotations, not from a difference of values. Listeners hear it
      // even when the stored value was not replaced.
      AccountingValue delta = AccountingValue.fromEntries(update.getAnnotations());
      if (delta != null) {
        for (AccountingListener listener : listeners) {
          listener.addUsage(update.getKey(), delta);
        }
      }
    }
    // Only moves forward. Updates without an LSN leave it unchanged.
    if (lsn != null && lsn.compareTo(lastAppliedLsn) > 0) {
      lastAppliedLsn = lsn;
    }
  }

  private AccountingValue parseUsage(byte[] data) throws ErrorResponseException {
    try {
      return AccountingValue.fromUsage(ACCOUNTINGDATAMODEL.Usage.parseFrom(data));
    } catch (InvalidProtocolBufferException e) {
      throw new ErrorResponseException(RPC.ErrorType.IO_ERROR,
          "Cannot parse the accounting value of volume " + volume.getName() + ": " + e);
    }
  }
}
