/*
 * Keeps volume snapshots in memory, keyed by version, together with their checkpoint log positions
 * and a bit set of existing versions. It mirrors them to records under the volume's property key
 * prefix. Through IndexComponent it is opened, cleared, loaded from a Store and saved to one,
 * while apply folds each update into memory. Every change builds new maps or a new bit set and
 * then swaps the volatile fields, so a reader always holds a complete object that is not changed
 * afterwards. Read methods first call ensureInitialized, which throws a RETRY error until the
 * index has been opened and loaded.
 */
package com.peldavik.metadata.volume;

import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.RPC;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.database2.DirectoryTreeIterator;
import com.peldavik.database.store.IndexComponent;
import com.peldavik.database2.IndexRecord;
import com.peldavik.database2.IndexRecord2;
import com.peldavik.database2.ReplicaManager;
import com.peldavik.database2.Store;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.MRCMANAGEMENT.VolumeSnapshot;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.util.Codec;

import lombok.SneakyThrows;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Maintains an in-memory data structure with volume snapshots, provides access
 * to it, and maintains the index data on disk.
 */

public class VolumeSnapshotIndex implements IndexComponent {
  /**
   * getIndexIds returns this as the single index id 0, the same id that apply accepts and that
   * load and save pass to the store.
   */
  private static final int[] emptyIndexes = new int[]{
          0
  };

  private final static int prefixLength = VolumeAccounting.PROPERTY_KEY.length;
  private final static int keyLength = prefixLength + 8;

  private final ReplicaManager volume;
  // The maps and the bit set are copied and replaced as a whole on every
  // update, so readers only ever see complete objects.
  private volatile boolean isInitialized;
  private volatile Map<Long, MRCMANAGEMENT.VolumeSnapshot> snapshotsByVersion;
  private volatile Map<Long, LogSequenceNumber> checkpointsByVersion;
  private volatile BitSet versionBits;

  public VolumeSnapshotIndex(ReplicaManager volume) {
    this.volume = volume;
  }

  /**
   * Clones the bits before putSnapshot and publishes the new set after it. The maps are therefore
   * replaced first, and the version's bit appears once putSnapshot has returned.
   */
  public void addSnapshot(long snapshotVersion, MRCMANAGEMENT.VolumeSnapshot proto) {
    BitSet newVersions = (BitSet) versionBits.clone();
    putSnapshot(snapshotVersion, proto);
    newVersions.set((int) snapshotVersion);
    versionBits = newVersions;
  }

  /**
   * Replaces both maps with updated copies and leaves the bit set untouched. The checkpoint map
   * gains an entry only when the proto carries a checkpoint LSN, so a snapshot can be present
   * without one.
   */
  public void putSnapshot(long snapshotVersion, MRCMANAGEMENT.VolumeSnapshot proto) {
    Map<Long, MRCMANAGEMENT.VolumeSnapshot> updatedSnapshotsByVersion =
            new HashMap<>(snapshotsByVersion);
    Map<Long, LogSequenceNumber> updatedCheckpointsByVersion =
            new HashMap<>(checkpointsByVersion);

    // Versions must fit the int casts used for the bit set, and must match the proto's own
    // positive version.
    assert snapshotVersion < Integer.MAX_VALUE;
    assert proto.getVersion() == snapshotVersion;
    assert proto.getVersion() > 0 : "Incomplete snapshot metadata: " + snapshotVersion + ": " + proto;
    updatedSnapshotsByVersion.put(snapshotVersion, proto);
    if (proto.hasCheckpointLsn()) {
      LogSequenceNumber logServerCheckpoint = new LogSequenceNumber(
          proto.getCheckpointLsn().getEpochNo(), proto.getCheckpointLsn().getSequenceNo());
      updatedCheckpointsByVersion.put(snapshotVersion, logServerCheckpoint);
    }

    snapshotsByVersion = updatedSnapshotsByVersion;
    checkpointsByVersion = updatedCheckpointsByVersion;
  }

  public void removeSnapshot(long version) {
    Map<Long, MRCMANAGEMENT.VolumeSnapshot> updatedSnapshotsByVersion =
            new HashMap<>(snapshotsByVersion);
    Map<Long, LogSequenceNumber> updatedCheckpointsByVersion =
            new HashMap<>(checkpointsByVersion);
    BitSet newVersions = (BitSet) versionBits.clone();

    assert version < Integer.MAX_VALUE;

    updatedSnapshotsByVersion.remove(version);
    updatedCheckpointsByVersion.remove(version);
    newVersions.clear((int) version);

    snapshotsByVersion = updatedSnapshotsByVersion;
    checkpointsByVersion = updatedCheckpointsByVersion;
    versionBits = newVersions;
  }

  MRCMANAGEMENT.VolumeSnapshot getSnapshot(long snapshotVersion) {
    ensureInitialized();
    return snapshotsByVersion.get(snapshotVersion);
  }

  LogSequenceNumber getCheckpointLsn(long snapshotVersion) {
    ensureInitialized();
    return checkpointsByVersion.get(snapshotVersion);
  }

  /**
   * A linear scan of the current snapshots in HashMap order; if two snapshots share a name, which
   * one is returned is not defined.
   */
  public MRCMANAGEMENT.VolumeSnapshot findSnapshotByName(ByteString snapshotName) {
    ensureInitialized();
    for (MRCMANAGEMENT.VolumeSnapshot snapshot : getSnapshots()) {
      if (snapshot.getNameBytes().equals(snapshotName)) {
        return snapshot;
      }
    }
    return null;
  }

  /**
   * Returns null both when no snapshot has the name and when the matching snapshot has no
   * checkpoint entry.
   */
  public LogSequenceNumber findCheckpointLsnByName(ByteString snapshotName) {
    ensureInitialized();
    for (MRCMANAGEMENT.VolumeSnapshot snapshot : getSnapshots()) {
      if (snapshot.getNameBytes().equals(snapshotName)) {
        return checkpointsByVersion.get(snapshot.getVersion());
      }
    }
    return null;
  }

  public boolean hasSnapshots() {
    ensureInitialized();
    return !snapshotsByVersion.isEmpty();
  }

  /**
   * True when any version at or above minVersion exists; with versions {3, 7}, minVersion 7 gives
   * true and 8 gives false.
   */
  boolean hasSnapshotAtOrAfter(long minVersion) {
    ensureInitialized();
    return versionBits.nextSetBit((int) minVersion) != -1;
  }

  boolean hasSnapshot(long snapshotVersion) {
    ensureInitialized();
    return versionBits.get((int) snapshotVersion);
  }

  /**
   * Returns the smallest existing version at or above minVersion, or -1 if there is none. With
   * versions {3, 7}, minVersion 4 yields 7 and minVersion 8 yields -1. A negative minVersion makes
   * nextSetBit throw IndexOutOfBoundsException.
   */
  public long nextSnapshotVersion(long minVersion) {
    ensureInitialized();
    // Snapshot versions are kept below Integer.MAX_VALUE, so the cast to int is safe.
    long nextSnapshotVersion = versionBits.nextSetBit((int) minVersion);
    assert nextSnapshotVersion == -1
            || nextSnapshotVersion >= minVersion : "Unexpected next snapshot version " + nextSnapshotVersion
            + " while requesting the next existing staring from " + minVersion;
    return nextSnapshotVersion;
  }

  /**
   * The values view belongs to a map that is replaced rather than modified, so it keeps showing
   * the snapshots present at the time of the call.
   */
  Collection<MRCMANAGEMENT.VolumeSnapshot> getSnapshots() {
    ensureInitialized();
    return snapshotsByVersion.values();
  }

  public boolean containsCheckpointLsn(LogSequenceNumber lsn) {
    ensureInitialized();
    for (LogSequenceNumber checkpointLsn : checkpointsByVersion.values()) {
      if (lsn.equals(checkpointLsn)) {
        return true;
      }
    }
    return false;
  }

  @SneakyThrows
  private void ensureInitialized() {
    // The open flag is checked first, so after close reads fail even though the maps may still be
    // filled. After clear, the second check fails until load runs.
    if (!isInitialized) {
      throw new ErrorResponseException(RPC.ErrorType.RETRY, "Volume snapshots custom index for %s is currently reinitializing or not initialized yet", volume.getName());
    } else if (snapshotsByVersion == null) {
      throw new ErrorResponseException(RPC.ErrorType.RETRY, "VolumeSnapshotsCustomIndex for %s not initialized yet", volume.getName());
    } else {
      assert versionBits != null;
    }
  }

  // IndexComponent interface

  @Override
  public void close() {
    isInitialized = false;
  }

  @Override
  public void open(boolean isDebugMode) {
    isInitialized = true;
  }

  @Override
  public int[] getIndexIds() {
    return emptyIndexes;
  }

  @Override
  public void clear() {
    // Reads then fail with RETRY until load runs, and apply expects load to have run again before
    // the next update arrives.
    snapshotsByVersion = null;
    checkpointsByVersion = null;
    versionBits = null;
  }

  @Override
  public void load(Store store) {
    Map<Long, MRCMANAGEMENT.VolumeSnapshot> newSnapshotsByVersion = new HashMap<>();
    Map<Long, LogSequenceNumber> newCheckpointsByVersion = new HashMap<>();
    BitSet newVersionBits = new BitSet();
    try (DirectoryTreeIterator iter = store.queryPrefix(0,
            VolumeAccounting.PROPERTY_KEY, MRCMANAGEMENT.VolumeSnapshot.getDefaultInstance())) {
      while (iter.hasNext()) {
        IndexRecord next = iter.next();
        if (!isValidKey(next.getKey())) {
          continue;
        }
        long snapshotVersion = keyToVersion(next.getKey());
        MRCMANAGEMENT.VolumeSnapshot proto = (MRCMANAGEMENT.VolumeSnapshot) next.getMessage(MRCMANAGEMENT.VolumeSnapshot.getDefaultInstance());
        assert proto.getVersion() > 0 : "Incomplete snapshot metadata: " + snapshotVersion + ": " + proto;
        assert proto.getVersion() == snapshotVersion;
        newSnapshotsByVersion.put(snapshotVersion, proto);
        if (proto.hasCheckpointLsn()) {
          LogSequenceNumber logServerLsn = new LogSequenceNumber(
              proto.getCheckpointLsn().getEpochNo(), proto.getCheckpointLsn().getSequenceNo());
          newCheckpointsByVersion.put(snapshotVersion, logServerLsn);
        }
        newVersionBits.set((int) snapshotVersion);
      }
    }
    // The fresh structures are published only after the whole scan, so a load that throws leaves
    // the previous state in place.
    snapshotsByVersion = newSnapshotsByVersion;
    checkpointsByVersion = newCheckpointsByVersion;
    versionBits = newVersionBits;
  }

  @Override
  public void save(Store store) {
    // Delete all existing snapshot entries.
    try (DirectoryTreeIterator iter = store.queryPrefix(0,
            VolumeAccounting.PROPERTY_KEY, MRCMANAGEMENT.VolumeSnapshot.getDefaultInstance())) {
      // Because everything stored is cleared first, a version dropped from memory is not left
      // behind in the store.
      while (iter.hasNext()) {
        IndexRecord next = iter.next();
        if (!isValidKey(next.getKey())) {
          continue;
        }
        store.put(0, next.getKey(), null);
      }
    }
    // Write everything from the in-memory copy.
    for (Map.Entry<Long, MRCMANAGEMENT.VolumeSnapshot> col : snapshotsByVersion.entrySet()) {
      assert col.getValue().getVersion() > 0 : "Incomplete snapshot metadata: " + col.getKey() + ": " + col.getValue();
      // Each key is rebuilt from the map key through versionToKey, so the stored key and the proto
      // version agree whenever the asserts hold.
      store.put(0, versionToKey(col.getKey()), col.getValue().toByteArray());
    }
  }

  @Override
  public void apply(LogSequenceNumber lastProcessed,
                    int storeId, IndexRecord2 update) throws ErrorResponseException {
    // Only updates for store id 0 with version-shaped keys reach the index; all other records are
    // ignored.
    if (storeId != 0) {
      return;
    }
    if (!isValidKey(update.getKey())) {
      return;
    }

    long snapshotVersion = keyToVersion(update.getKey());
    assert snapshotsByVersion != null : "Expected custom index to be initialized, update LSN=" + lastProcessed;
    assert update.getIndexId() == storeId;

    // A null value means the record was deleted. Otherwise the bytes are parsed, and the version
    // is both stored and marked in the bit set.
    if (update.getValue() == null) {
      removeSnapshot(snapshotVersion);
    } else {
      addSnapshot(snapshotVersion, parseSnapshot(update.getValue()));
    }
  }

  private static boolean isValidKey(byte[] key) {
    return key.length == keyLength &&
            Arrays.equals(VolumeAccounting.PROPERTY_KEY, 0, prefixLength, key, 0, prefixLength);
  }

  static long keyToVersion(byte[] key) {
    assert key.length == keyLength;
    // Reads the eight bytes after the prefix, which versionToKey writes the same way, so a key
    // round-trips to its version.
    return Codec.readLong(key, prefixLength);
  }

  public static byte[] versionToKey(long snapshotVersion) {
    byte[] snapshotVersionKey = new byte[keyLength];
    System.arraycopy(VolumeAccounting.PROPERTY_KEY, 0, snapshotVersionKey, 0, prefixLength);
    Codec.writeLong(snapshotVersion, snapshotVersionKey, prefixLength);
    return snapshotVersionKey;
  }

  /**
   * A parse failure becomes an IO_ERROR response, which apply reports through its declared
   * exception.
   */
  private static MRCMANAGEMENT.VolumeSnapshot parseSnapshot(byte[] data) throws ErrorResponseException {
    try {
      return MRCMANAGEMENT.VolumeSnapshot.parseFrom(data);
    } catch (InvalidProtocolBufferException exc) {
      throw new ErrorResponseException(RPC.ErrorType.IO_ERROR, "Cannot parse a volume snapshot metadata: " + exc);
    }
  }

}
