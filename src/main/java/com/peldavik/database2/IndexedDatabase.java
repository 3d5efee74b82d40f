/*
 * Holds a database as a list of OverlayDb indexes addressed by index id, with per-index block
 * formats taken from comparators, metric counters, a lock table, a replica set and the LSNs of the
 * latest epoch change. Writes grow the index list on demand through ensureIndexCapacity. Reads,
 * queries and writes check that the database is open, directly or through getIndex. createSnapshot
 * collects a snapshot id from each index into a DatabaseSnapshot, which writes back through
 * putSnapshotEntry. A comparator has to be added before its index exists, because an OverlayDb
 * takes its block format when it is created.
 */
package com.peldavik.database2;

import com.peldavik.proto.DBDATAMODEL;
import com.peldavik.proto.RPC;
import com.google.protobuf.Message;
import com.peldavik.database.DatabaseLogKeys;
import com.peldavik.database.kv.BlockFormat;
import com.peldavik.database.kv.ByteComparators;
import com.peldavik.database.kv.OverlayDb;
import com.peldavik.db.overlay.CursorOptions;
import com.peldavik.db.replication.ReplicaSet;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.database.transaction.BatchUpdate;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ReferenceTracker;
import com.peldavik.metrics.Counter;
import com.peldavik.proto.DBDATAMODEL.CheckpointOtherState;
import com.peldavik.proto.DBDATAMODEL.CheckpointOtherState.Builder;
import com.peldavik.proto.DBDATAMODEL.IndexComparator;
import com.peldavik.proto.RPC.ErrorType;
import lombok.SneakyThrows;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Data structure that supports several indices.
 */
public class IndexedDatabase implements Store {
  /**
   * Compares comparators by index id only, so the TreeSet holds at most one per id, and a later
   * one with an id already present is not added.
   */
  private static final Comparator INDEX_ORDER = Comparator.comparingInt(IndexComparator::getIndexId);

  private final String name;
  private final String basePath;
  /**
   * List position is the index id. Slots can be null when the snapshot constructor is given a null
   * array element. Copy-on-write lets readers and close iterate while ensureIndexCapacity appends.
   */
  private final List indexes;
  private final ReferenceTracker lockTable;
  /**
   * Maps index id to BlockFormat; lookups fall back to ByteComparators.DEFAULT for ids without a
   * comparator.
   */
  private final Map blockFormats;
  private final Collection comparatorSet;

  // Per-database counters.
  private final Counter sizeCounter;
  private final Counter entryCounter;
  private final Counter opCounter;

  // True, iff database is closed.
  private volatile boolean closed;
  // True, iff database is deleted.
  private volatile boolean deleted;

  // LSN of this database.
  private volatile LogSequenceNumber lsn;

  /**
   * Null until setReplicaSet or the snapshot constructor sets it; close resets it to null, and
   * createSnapshot then stores a null replica set.
   */
  private ReplicaSet replicaSet;
  // LSN of the last epoch change received by this database.
  private LogSequenceNumber latestEpochChangeLsn;
  // LSN of the last change in previous epoch
  private LogSequenceNumber latestEpochChangeLastLsnFromPreviousEpoch;
  //====================================================
  public IndexedDatabase(final String name,
                         final LogSequenceNumber lsn,
                         final String basePath,
                         final Collection comparators) {
    this.name = name;
    this.basePath = basePath;
    this.replicaSet = null;
    this.lsn = lsn;

    final String prefix = DatabaseLogKeys.forDatabase(name, basePath);
    // All three counters share a key prefix built from name and base path; getSize sums
    // sizeCounter, and close clears all three.
    this.sizeCounter = OverlayDb.inMemorySizeMetric.counter(prefix);
    this.entryCounter = OverlayDb.memLookupsMetric.counter(prefix);
    this.opCounter = OverlayDb.diskLookupsMetric.counter(prefix);
    this.indexes = new CopyOnWriteArrayList();
    this.lockTable = new ReferenceTracker();
    this.blockFormats = ByteComparators.formatsFor(comparators);
    this.comparatorSet = new TreeSet(INDEX_ORDER);
    // A null collection leaves the set empty.
    if (comparators != null) {
      this.comparatorSet.addAll(comparators);
    }
    // Starting at (0, 0) rather than null means createSnapshot writes both epoch fields for
    // databases built this way.
    this.latestEpochChangeLsn = new LogSequenceNumber(0, 0);
    this.latestEpochChangeLastLsnFromPreviousEpoch = new LogSequenceNumber(0, 0);
  }

  //====================================================
  /**
   * Constructor to create database from snapshot.
   */
  public IndexedDatabase(
          final String name,
          final LogSequenceNumber lsn,
          final String basePath,
          final OverlayDb[] indexes,
          final ReplicaSet replicaSet,
          final DBDATAMODEL.CheckpointOtherState otherState,
          final Collection comparators) {
    assert indexes != null;
    this.name = name;
    this.lsn = lsn;
    this.basePath = basePath;
    // The array is copied into the list slot by slot, nulls included, so list positions keep the
    // given index ids.
    this.indexes = new CopyOnWriteArrayList<>(indexes);
    this.replicaSet = replicaSet;
    final String prefix = DatabaseLogKeys.forDatabase(name, basePath);
    this.sizeCounter = OverlayDb.inMemorySizeMetric.counter(prefix);
    this.entryCounter = OverlayDb.memLookupsMetric.counter(prefix);
    this.opCounter = OverlayDb.diskLookupsMetric.counter(prefix);
    this.lockTable = new ReferenceTracker();
    this.blockFormats = ByteComparators.formatsFor(comparators);
    this.comparatorSet = new TreeSet(INDEX_ORDER);
    if (comparators != null) {
      this.comparatorSet.addAll(comparators);
    }

    // With no other state, both epoch LSNs stay null: createSnapshot then leaves them out, and the
    // getters' assertions fail.
    if(otherState != null) {
      this.latestEpochChangeLsn = new LogSequenceNumber(otherState.getLatestEpochChangeLsn());
      this.latestEpochChangeLastLsnFromPreviousEpoch = new LogSequenceNumber(otherState.getLatestEpochChangeLastLsnFromPreviousEpoch());
    }
  }

  //====================================================
  public void close(final boolean deleted) throws ErrorResponseException {
    // A second call returns at once and keeps the deleted flag from the first call.
    if (closed) {
      return;
    }

    // The flag is set before the indexes are closed, so any call going through checkNotClosed
    // fails from this point on, even while the indexes are still shutting down.
    this.closed = true;
    this.deleted = deleted;
    for (final Object obj : this.indexes) {

      final OverlayDb idx = (OverlayDb) obj;
      // Null slots from the snapshot constructor have nothing to close.
      if (idx == null) {
        continue;
      }
      idx.close(deleted);
    }

    this.sizeCounter.clear();
    this.entryCounter.clear();
    this.opCounter.clear();
    this.replicaSet = null;
  }

  //====================================================
  /**
   * Return true for closed database.
   */
  public boolean isClosed() {
    return closed;
  }

  //====================================================
  /**
   * Returns true iff database contains an entry for given key.
   */
  public boolean containsKey(final int indexId, final byte[] key) {
    checkNotClosed();
    final OverlayDb index = getIndex(indexId);
    // An id past the end gives false without creating the index, unlike putEntry, which grows the
    // list.
    return index == null ? false : index.containsKey(key);
  }

  //====================================================
  /**
   * Returns value for index and key.
   */
  public byte[] getValue(final int indexId, final byte[] key) {
    checkNotClosed();
    final OverlayDb index = getIndex(indexId);
    return index == null ? null : index.get(key);
  }

  //====================================================
  /** Returns value for index and key. */
  public Message getValueAs(final int indexId, final byte[] key, final Message defaultInstance) {
    checkNotClosed();
    final OverlayDb index = getIndex(indexId);
    return index == null ? null : index.getAsProto(key, defaultInstance);
  }

  //====================================================
  /**
   * Returns iterator over range of key-value pairs.
   */
  public DirectoryTreeIterator queryWithFlags(
          final int indexId,
          final byte[] low,
          final boolean lowInclusive,
          final byte[] high,
          final boolean highInclusive,
          final boolean reverse) {

    // An unknown index gives the shared empty iterator; the closed check happens inside getIndex.
    final OverlayDb index = getIndex(indexId);
    return index == null ? DirectoryTreeIterator.EMPTY :
            index.newIterator(low, lowInclusive, high, highInclusive, reverse);
  }

  //====================================================
  /**
   * Returns iterator over range of key-value pairs.
   */
  public DirectoryTreeIterator queryWithFlagsAndCallback(
          final int indexId,
          final byte[] low,
          final boolean lowInclusive,
          final byte[] high,
          final boolean highInclusive,
          final boolean reverse,
          final Message defaultInstance,
          final CursorOptions callback) {

    final OverlayDb index = getIndex(indexId);
    return index == null ? DirectoryTreeIterator.EMPTY :
            index.newIterator(low, lowInclusive, high, highInclusive, reverse, defaultInstance, callback);
  }

  //====================================================
  /** Returns number of indices this database contains. */
  public int getIndexCount() {
    return this.indexes.size();
  }

  //====================================================
  /** Returns the name of this database. */
  public String getName() {
    return this.name;
  }

  //====================================================
  /** Returns the lock table of this database. */
  public ReferenceTracker getLockTable() {
    return this.lockTable;
  }

  //====================================================
  /**
   * Returns the index for given index ID.
   */
  public OverlayDb getIndex(final int indexId) {
    // Ids at or past the current size give null rather than creating an index; a null slot also
    // comes back as null.
    assert indexId >= 0 : indexId + ": invalid index, db=" + this.name;

    checkNotClosed();
    if (indexId < this.indexes.size()) {
      return (OverlayDb) this.indexes.get(indexId);
    }

    return null;
  }

  //====================================================
  /** Creates index ID. */
  void reserveIndex(final int id) {
    // Creates empty indexes up to and including id, so getIndex(id) returns an OverlayDb
    // afterwards.
    this.ensureIndexCapacity(id);
  }

  //====================================================
  /** Returns a snapshot of the database. */
  public DatabaseSnapshot createSnapshot() {
    checkNotClosed();
    // The map is sized from the list as it stands now, so an index added later is not part of this
    // snapshot.
    final int indexCount = this.indexes.size();
    final int[] indexMap = new int[indexCount];
    for (int i = 0; i < indexCount; i++) {
      final OverlayDb idx = getIndex(i);
      if (idx != null) {
        indexMap[i] = idx.createSnapshot();
        continue;
      }

      // A null slot is marked -1 so that positions in indexMap still match index ids.
      indexMap[i] = -1;
    }
    DBDATAMODEL.CheckpointOtherState.Builder builder = DBDATAMODEL.CheckpointOtherState.newBuilder();
    // Null only after the snapshot constructor ran without other state, and then the proto carries
    // neither epoch field.
    if(latestEpochChangeLsn!=null){
      builder.setLatestEpochChangeLsn(latestEpochChangeLsn.toProto());
      builder.setLatestEpochChangeLastLsnFromPreviousEpoch(latestEpochChangeLastLsnFromPreviousEpoch.toProto());
    }

    return new DatabaseSnapshot(this,
            indexMap,
            replicaSet == null ? null : replicaSet.toProto(),
            builder.build());
  }

  //====================================================
  /** Applies a batch update. */
  public void applyBatch(final BatchUpdate batch) {
    // Entries are applied one by one in batch order; if one throws, the entries before it stay
    // applied.
    for (final Object rec : batch.getEntries()) {
      this.applyEntry((IndexRecord2) rec);
    }
  }

  //====================================================
  /**
   * Applies an index record.
   */
  public void applyEntry(final IndexRecord2 rec) {
    this.putEntry(rec.getIndexId(), rec.getKey(), rec.getValue(), rec.getMessage());
  }

  //====================================================
  public void putEntry(final int indexId, final byte[] key, final byte[] data, final Message message) {
    checkNotClosed();
    // Writing to index 5 in a database with 3 indexes first creates indexes 3, 4 and 5.
    if (indexId >= this.indexes.size()) {
      this.ensureIndexCapacity(indexId);
    }
    ((OverlayDb) this.indexes.get(indexId)).put(key, data, message);
  }

  //====================================================
  void putSnapshotEntry(
          final int indexId,
          final int snapIndexId,
          final byte[] key,
          final byte[] data,
          final Message message) {
    // snapIndexId selects the OverlayDb, and indexId, the snapshot id taken from
    // DatabaseSnapshot's index map, goes to putVersioned. The assertion message builds an
    // IndexRecord2 only when the check fails.
    assert snapIndexId < this.indexes.size() : "Snapshot " + indexId + " can't have index for: " + new IndexRecord2(
            snapIndexId,
            key,
            data);

    this.checkNotClosed();
    ((OverlayDb) this.indexes.get(snapIndexId)).putVersioned(indexId, key, data, message);
  }

  //====================================================
  /** Returns the size of this database. */
  public long getSize() {
    // Reads the shared size counter for this database's prefix; close clears it.
    return this.sizeCounter.getSum();
  }

  //====================================================
  @Override
  public LogSequenceNumber getLsn() {
    return this.lsn;
  }

  //====================================================
  @Override
  public void put(int indexId, byte[] key, byte[] value) {
    putEntry(indexId, key, value, null);
  }

  //====================================================
  @Override
  public byte[] get(final int indexId, final byte[] key) {
    return this.getValue(indexId, key);
  }

  @Override
  public DirectoryTreeIterator query(int indexId, byte[] low, boolean lowInclusive, byte[] high, boolean highInclusive, boolean revers, Message defaultInstance) {
    return this.queryWithFlagsAndCallback(indexId, low, lowInclusive, high, highInclusive, revers, defaultInstance, (CursorOptions)null);
  }

  @Override
  public DirectoryTreeIterator queryPrefix(int indexId, byte[] prefix, Message defaultInstance) {
    // The prefix becomes [low inclusive, high exclusive); the scan runs in forward order.
    final byte[][] range = getBlockFormat(indexId).prefixRange(prefix);
    return this.queryWithFlagsAndCallback(indexId, range[0], true, range[1], false, false, defaultInstance, (CursorOptions)null);
  }

  //====================================================
  public ReplicaSet getReplicaSet() {
    return replicaSet;
  }

  public void setReplicaSet(final ReplicaSet replicaSet) {
    this.replicaSet = replicaSet;
  }

  public void setEpochChange(final LogSequenceNumber latestEpochChangeLsn,
      final LogSequenceNumber latestEpochChangeLastLsn) {
    // The new LSN must be sequence 1 of its epoch, and the last LSN must belong to the epoch just
    // before it, e.g. new epoch 5 seq 1 with last epoch 4 seq 37. Both checks run only with
    // assertions enabled.
    assert(latestEpochChangeLsn.getSequenceNo() == 1) : latestEpochChangeLsn;
    assert(latestEpochChangeLastLsn.getEpochNo() == latestEpochChangeLsn.getEpochNo() - 1) : latestEpochChangeLsn + ">" + latestEpochChangeLastLsn;
    this.latestEpochChangeLsn = latestEpochChangeLsn;
    this.latestEpochChangeLastLsnFromPreviousEpoch = latestEpochChangeLastLsn;
  }

  public LogSequenceNumber getLatestEpochChangeLsn() {
    assert latestEpochChangeLsn != null;
    return latestEpochChangeLsn;
  }

  public LogSequenceNumber getPreviousEpochLastLsn() {
    assert latestEpochChangeLastLsnFromPreviousEpoch != null;
    return latestEpochChangeLastLsnFromPreviousEpoch;
  }

  //====================================================
  public BlockFormat getBlockFormat(final int indexId) {
    // Ids with no comparator registered use ByteComparators.DEFAULT, which queryPrefix then uses
    // to build its key range.
    return (BlockFormat) this.blockFormats.getOrDefault(indexId, ByteComparators.DEFAULT);
  }

  public Collection getComparators() {
    // Returns a HashSet copy, so callers can't change comparatorSet or depend on its order.
    return new HashSet(this.comparatorSet);
  }

  //====================================================
  public void addComparator(final DBDATAMODEL.IndexComparator comparatorInfo) throws ErrorResponseException {
    // The comparator is accepted when the id lies beyond the list or its slot is null; an existing
    // OverlayDb already has its block format fixed.
    if (this.indexes.size() > comparatorInfo.getIndexId() && this.indexes.get(comparatorInfo.getIndexId()) !=
            null) {
      throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS,
              "Cannot set comparator for index " + comparatorInfo.getIndexId() + " on database " + this.name +
                      " because the index exists already.");
    } else {
      this.blockFormats.put(comparatorInfo.getIndexId(), ByteComparators.formatFor(comparatorInfo));
      this.comparatorSet.add(comparatorInfo);
    }
  }

  //====================================================
  private synchronized void ensureIndexCapacity(final int indexId) {
    // Synchronized so that two writers growing the list do not both append. For size 3 and id 5,
    // newSize is 2 and the loop appends three indexes at 3, 4 and 5. Each one looks up
    // blockFormats by the current size, which is the id of the slot being appended.
    if (indexId >= this.indexes.size()) {
      final int newSize = indexId - this.indexes.size();

      for (int i = 0; i < newSize + 1; i++) {
        this.indexes.add(
                new OverlayDb(this.name, null, this.basePath, null, (BlockFormat)this.blockFormats.getOrDefault(this.indexes.size(), ByteComparators.DEFAULT)));
      }
    }

  }

  //====================================================
  @SneakyThrows
  private void checkNotClosed() {
    // @SneakyThrows lets the checked ErrorResponseException escape callers that declare no throws.
    // Deleted databases report UNKNOWN_RPC_TARGET; merely closed ones report
    // RETRY_OTHER_IMMEDIATELY.
    if (this.closed) {
      throw new ErrorResponseException(this.deleted ? RPC.ErrorType.UNKNOWN_RPC_TARGET :
              RPC.ErrorType.RETRY_OTHER_IMMEDIATELY,
              "Cannot apply update because database " + this.name + " has been " +
                      (this.deleted ? "deleted." : "closed."));
    }
  }

}
