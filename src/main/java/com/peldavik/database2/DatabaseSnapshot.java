/*
 * Pairs an IndexedDatabase with the per-index snapshot ids returned by its createSnapshot, the
 * replica set and epoch state in proto form, and the LSN read when this object is built. Writes go
 * through putEntry into the database's versioned snapshot path. Reads and queries are passed
 * straight to the live database without the index map.
 */
package com.peldavik.database2;

import com.peldavik.proto.DBDATAMODEL;
import com.google.protobuf.Message;
import com.peldavik.db.overlay.CursorOptions;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.proto.DBDATAMODEL.CheckpointOtherState;
import com.peldavik.proto.DBDATAMODEL.ReplicaSet;

import java.util.Arrays;

/**
 * A frozen version of the database store.
 */
public class DatabaseSnapshot implements Store {
  private final IndexedDatabase database;
  /**
   * Slot i holds the snapshot id that index i returned from its own createSnapshot, or -1 where
   * that index slot was null.
   */
  private final int[] indexMap;
  private final DBDATAMODEL.CheckpointOtherState otherState;
  private final DBDATAMODEL.ReplicaSet replicaSet;
  private final LogSequenceNumber lsn;

  public DatabaseSnapshot(final IndexedDatabase database,
                          final int[] indexMap,
                          final DBDATAMODEL.ReplicaSet replicaSet,
                          final DBDATAMODEL.CheckpointOtherState otherState) {
    this.database = database;
    this.indexMap = indexMap;
    this.replicaSet = replicaSet;
    this.otherState = otherState;
    // Read once here, so later LSN changes on the database are not reflected by getLsn.
    this.lsn = database.getLsn();
  }

  public void putEntry(int recordIndexId, byte[] key, byte[] value, Message message) {
    assert recordIndexId < indexMap.length : "Index " + recordIndexId + " not part of snapshot: " + Arrays.toString(indexMap);
    // The mapped snapshot id becomes putSnapshotEntry's indexId, and the record index id becomes
    // snapIndexId, which selects the OverlayDb. For example, recordIndexId 2 with indexMap {7, 4,
    // 9} calls putSnapshotEntry(9, 2, ...).
    database.putSnapshotEntry(indexMap[recordIndexId], recordIndexId, key, value, message);
  }

  public DBDATAMODEL.ReplicaSet getReplicaSet() {
    return replicaSet;
  }

  public int[] getIndexMap() {
    return indexMap;
  }
  public DBDATAMODEL.CheckpointOtherState getOtherState(){
    return otherState;
  }

  /**
   * False when the database had no indexes when the snapshot was taken.
   */
  public boolean hasIndexes() {
    return indexMap.length > 0;
  }

  //====================================================
  @Override
  public LogSequenceNumber getLsn() {
    return lsn;
  }

  //====================================================
  @Override
  public void put(int indexId, byte[] key, byte[] value) {
    putEntry(indexId, key, value, null);
  }

  //====================================================
  @Override
  public byte[] get(final int indexId, final byte[] key) {
    return database.getValue(indexId, key);
  }

  @Override
  public DirectoryTreeIterator query(int indexId, byte[] low, boolean lowInclusive, byte[] high, boolean highInclusive, boolean revers, Message defaultInstance) {
    return database.queryWithFlagsAndCallback(indexId, low, lowInclusive, high, highInclusive, revers, defaultInstance, (CursorOptions)null);
  }

  @Override
  public DirectoryTreeIterator queryPrefix(int indexId, byte[] prefix, Message defaultInstance) {
    return database.queryPrefix(indexId, prefix, defaultInstance);
  }

}
