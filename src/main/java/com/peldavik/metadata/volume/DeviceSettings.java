package com.peldavik.metadata.volume;

import com.google.common.primitives.Longs;
import com.peldavik.database.store.IndexComponent;
import com.peldavik.database.transaction.ErrorClassifier;
import com.peldavik.database.transaction.IndexWriter2;
import com.peldavik.database.transaction.RecordSource;
import com.peldavik.database2.IndexRecord2;
import com.peldavik.database2.ReplicaManager;
import com.peldavik.database2.Store;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.replication.log.LogSequenceNumber;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps the version numbers of a volume in memory (index 0): the current snapshot version (the
 * version new entries are created in; taking a snapshot assigns it to the snapshot and moves it
 * on by one, so 1 means no snapshot was taken yet) and the last inode id handed out.
 */
public class DeviceSettings implements IndexComponent {

  /**
   * Only index 0 is owned; apply ignores updates of any other index.
   */
  private static final int[] indexIds = new int[] {0};
  /** The first snapshot version of a new volume. */
  private static final long INITIAL_VERSION = 1L;

  private volatile long currentVersion = INITIAL_VERSION;
  private volatile LogSequenceNumber currentVersionLsn;
  private final AtomicLong lastInodeId = new AtomicLong();

  /**
   * The replica manager is not kept; all state comes from load and apply.
   */
  public DeviceSettings(ReplicaManager volume) {
  }

  /** Writes the version state of a new volume. */
  public static void writeInitialState(IndexWriter2 writer) {
    // Must match INITIAL_VERSION, the value load falls back to when the key is missing.
    writer.write(0, VolumeAccounting.SNAPSHOT_KEY, Longs.toByteArray(INITIAL_VERSION));
  }

  /** The current snapshot version. */
  public long getCurrentVersion() {
    return currentVersion;
  }

  /** The last inode id handed out. */
  public long getLatestVersion() {
    return lastInodeId.get();
  }

  /**
   * The current snapshot version as the transaction sees it: a snapshot the transaction took (and
   * flushed) counts already.
   */
  public long getLastVersion(ErrorClassifier records) throws ErrorResponseException {
    // A null transaction, or one that has not written the key, sees the in-memory version.
    byte[] version = records == null ? null : records.read(0, null, VolumeAccounting.SNAPSHOT_KEY);
    return version == null ? currentVersion : Longs.fromByteArray(version);
  }

  /**
   * Hands out the next inode id. The transaction writes the highest id handed out so far when it
   * is logged, so the stored id never goes back even if transactions commit out of order.
   */
  public long createInodeId(ErrorClassifier records) {
    // Ids are unique and increasing even under concurrent transactions, e.g. two callers get 5 and
    // 6, never the same id.
    long id = lastInodeId.incrementAndGet();
    records.addChanges(new RecordSource() {
      @Override
      public Collection<IndexRecord2> getRecords(LogSequenceNumber lsn) {
        // Read when the record is logged, not when the id is handed out. If the transaction
        // holding 6 logs before the one holding 5, both write 6 or more.
        return Arrays.asList(new IndexRecord2(
            0, VolumeAccounting.INODE_COUNT_KEY, Longs.toByteArray(lastInodeId.get())));
      }
    });
    return id;
  }

  /**
   * The operation that takes a snapshot when its update is logged: the snapshot gets the current
   * version and the LSN before the update as its checkpoint, and the current version moves on.
   */
  public RecordSource createSnapshotOperation(VolumeSnapshotIndex snapshotIndex,
      MRCMANAGEMENT.VolumeSnapshot.Builder snapshot) {
    return new RecordSource() {
      @Override
      public Collection<IndexRecord2> getRecords(LogSequenceNumber lsn) {
        // Read at log time, so concurrent snapshots get consecutive versions in log order. E.g.
        // current 3: the snapshot gets 3, the stored current version becomes 4.
        long version = currentVersion;
        snapshot.setVersion(version);
        // Without an LSN the snapshot gets no checkpoint.
        if (lsn != null) {
          snapshot.setCheckpointLsn(VolumeBackend.toProto(lsn));
        }
        MRCMANAGEMENT.VolumeSnapshot proto = snapshot.build();
        // Registered before the current version moves on, so a reader of the new version always
        // finds the snapshot.
        snapshotIndex.addSnapshot(version, proto);
        currentVersion = version + 1;
        // Lets apply skip older SNAPSHOT_KEY updates replayed after this one, including this
        // update's own record coming back with the same LSN.
        currentVersionLsn = lsn;
        return Arrays.asList(
            new IndexRecord2(0, VolumeSnapshotIndex.versionToKey(version), proto.toByteArray()),
            new IndexRecord2(0, VolumeAccounting.SNAPSHOT_KEY, Longs.toByteArray(version + 1)));
      }
    };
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
    // Back to the state of a new volume: version 1, no inode ids handed out.
    currentVersion = INITIAL_VERSION;
    currentVersionLsn = null;
    lastInodeId.set(0);
  }

  @Override
  public void load(Store store) {
    byte[] version = store.get(0, VolumeAccounting.SNAPSHOT_KEY);
    currentVersion = version == null ? INITIAL_VERSION : Longs.fromByteArray(version);
    // Updates replayed with an LSN before the stored one cannot lower the loaded version.
    currentVersionLsn = store.getLsn();
    byte[] inodeId = store.get(0, VolumeAccounting.INODE_COUNT_KEY);
    lastInodeId.set(inodeId == null ? 0 : Longs.fromByteArray(inodeId));
  }

  @Override
  public void save(Store store) {
    store.put(0, VolumeAccounting.SNAPSHOT_KEY, Longs.toByteArray(currentVersion));
    store.put(0, VolumeAccounting.INODE_COUNT_KEY, Longs.toByteArray(lastInodeId.get()));
  }

  @Override
  public void apply(LogSequenceNumber lsn, int indexId, IndexRecord2 update) {
    // A record without a value changes nothing here.
    if (indexId != 0 || update.getValue() == null) {
      return;
    }
    if (Arrays.equals(update.getKey(), VolumeAccounting.SNAPSHOT_KEY)) {
      // a snapshot taken after this update has already moved the version on; a local commit
      // (applied before it is logged, without an LSN) is the newest
      if (lsn == null || currentVersionLsn == null || currentVersionLsn.compareTo(lsn) <= 0) {
        currentVersion = Longs.fromByteArray(update.getValue());
        currentVersionLsn = lsn;
      }
    } else if (Arrays.equals(update.getKey(), VolumeAccounting.INODE_COUNT_KEY)) {
      // Max, not set, so an older record applied late never lowers the last id, e.g. 9 then 7
      // leaves 9.
      lastInodeId.accumulateAndGet(Longs.fromByteArray(update.getValue()), Math::max);
    }
  }
}
