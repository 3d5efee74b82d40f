/*
 * Declares the contract of a database replica manager: identity and size, replica membership
 * changes, replica set access, log replication and listeners, request encoding and invocation,
 * partitioned queries, and lifecycle. Many operations come as a blocking form that throws
 * ErrorResponseException and an Async form that reports through a Callback. Only signatures are
 * fixed here, so call order and shared state belong to implementations, apart from finishCatchUp,
 * which is documented to follow the local replica's catch-up.
 */
package com.peldavik.database2;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.peldavik.database.RetentionPolicy;
import com.peldavik.db.log.exec.ExecutionQueue;
import com.peldavik.db.overlay.CursorOptions;
import com.peldavik.db.replication.ReplicaSet;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.b.f.replica.LogEntryListener;
import com.peldavik.b.f.replica.LogIterator;
import com.peldavik.database.transaction.ErrorClassifier;
import com.peldavik.database.transaction.IsolationLevel;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.database.store.IndexComponent;
import com.peldavik.foundation.concurrent.ReferenceTracker;

public interface ReplicaManager {
  /**
   * Sentinel version value -1. Fields in an interface are implicitly public static final, so the
   * modifiers here change nothing.
   */
  public static final long NO_VERSION = -1;

  String getName();
  ByteString getNameBytes();

  ErrorClassifier connect(IsolationLevel isolationLevel, Callback callback);

  /**
   * The size is in bytes, and failures surface as ErrorResponseException rather than as a sentinel
   * return value.
   */
  long getSizeBytes() throws ErrorResponseException;
  
  ReferenceTracker getStore();

  boolean hasReplica(String deviceId);

  /**
   * Pairs with removeReplica, and the version-taking variants below add a throwing blocking form
   * and a Callback-based Async form.
   */
  void addReplica(String deviceId, boolean awaitAcks);

  void addReplicaVersion(String deviceId, boolean copyingData, long version) throws ErrorResponseException;

  void addReplicaVersionAsync(String deviceId, boolean copyingData, long version, Callback callback);

  void removeReplica(String deviceId, boolean asAdmin);

  void removeReplicaVersion(String deviceId, boolean asAdmin, long version) throws ErrorResponseException;

  void removeReplicaVersionAsync(String deviceId, boolean asAdmin, long version, Callback callback);

  ReplicaSet getReplicaSet(boolean includePendingReplique);

  void updateReplicaSet(RetentionPolicy update);

  void registerDevice(LogEntryListener callback);

  void unregisterDevice(LogEntryListener callback);

  /**
   * Declared to throw ErrorResponseException, so callers must handle a rejected replication of the
   * visited updates.
   */
  void replicate(LogSequenceNumber expectedLastReplicaVersion, UpdateVisitor updates)
      throws ErrorResponseException;

  LogIterator prepareReplicas(LogSequenceNumber lastOnReplica);

  void addCustomIndex(IndexComponent index);

  boolean isSupported(int apiVersion) throws ErrorResponseException;

  void initialize();
  
  void reset() throws ErrorResponseException;

  /** Called once the local replica has caught up with the replica set after being added. */
  void finishCatchUp();

  /** True when the local replica holds the replica set's current state (not catching up). */
  boolean isInSync();

  void setReadOnly(boolean enabled);

  void flush() throws ErrorResponseException;

  /**
   * deleteReplica and deleteReplicaAsync share the same signature and both take a Callback, unlike
   * the add and remove pairs, where only the Async form does.
   */
  void deleteReplica(String deviceId, Callback callback);
  
  void deleteReplicaAsync(String deviceId, Callback callback);

  void compact() throws ErrorResponseException;

  void setVersion(IndexRecord2 record, long version);

  boolean validateRequest(int hash, LogSequenceNumber versionCheckAtEpochChange,
      byte[] nameBytesOrLowSequenceNumber);

  byte[] encodeRequest(int rpcApiVersion, LogSequenceNumber versionTimestampOrEpoch,
      byte[] encodeForRpcJournalSegment);

  /**
   * invoke and invokeAsync share a signature and both return a Message, so the async form still
   * hands back a Message to its caller.
   */
  Message invoke(int rpcApiVersion, LogSequenceNumber expectedLastReplicaVersionOrEpoch,
      byte[] updateOrFragment, Message updateMessage);

  Message invokeAsync(int rpcApiVersion, LogSequenceNumber expectedLastReplicaVersionOrEpoch,
      byte[] updateOrFragment, Message updateMessage);
  
  void setPaused(boolean paused);

  IndexOrder getPartition(int partitionMin);

  /**
   * The query overloads build on this basic form by adding a Message, then CursorOptions, then
   * per-array allocation flags and a sorted flag. Each overload returns a DirectoryTreeIterator.
   */
  DirectoryTreeIterator query(int partitionId, LogSequenceNumber viewVersion, byte[] indexId,
      byte[] startKey, boolean copyIndexId);

  DirectoryTreeIterator queryWithMessage(int hashPartitionId, LogSequenceNumber viewVersion,
      byte[] indexId, byte[] startKey, boolean copyIndexId, Message queryMessage);

  DirectoryTreeIterator queryWithCallback(int hashPartitionId, LogSequenceNumber viewVersion,
      byte[] indexId, byte[] startKey, boolean copyIndexId, Message queryMessage,
      CursorOptions options);

  DirectoryTreeIterator queryWithFlags(int hashPartitionId, LogSequenceNumber viewVersion,
      byte[] indexId, boolean allocateIndexIdBytes, byte[] startKey, boolean allocateStartKeyBytes,
      boolean sorted);

  DirectoryTreeIterator queryWithFlagsAndCallback(int hashPartitionId,
      LogSequenceNumber viewVersion, byte[] indexId, boolean allocateIndexIdBytes, byte[] startKey,
      boolean allocateStartKeyBytes, boolean sorted, Message queryMessage,
      CursorOptions options);

  public int[] getReplicaIds();

  ExecutionQueue getExecutionQueue();

  /**
   * Shutdown can fail with ErrorResponseException. isOpen, isClosed and isReady are separate
   * booleans rather than a single state value.
   */
  void shutdown() throws ErrorResponseException;

  boolean isOpen();

  boolean isClosed();

  boolean isReady();

  String describe();
}
