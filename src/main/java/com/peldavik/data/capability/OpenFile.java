/*
 * Declares the operations other code uses on an open file: taking references, opening with a
 * capability, updating times and replicas, reporting failures, closing through a returned closer,
 * and reading file state. Only notifyFailure has a body, and it forwards to notifyFailureWith.
 */
package com.peldavik.data.capability;

import com.google.protobuf.ByteString;
import com.peldavik.authorization.ClientIdentity;
import com.peldavik.data.filelock.FileLockManager;
import com.peldavik.data.metadata.BlockMetadataRecord;
import com.peldavik.data.replication2.QuorumErrorState;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.proto.FILEDATAMODEL.FileAccessCapability;
import com.peldavik.proto.FILEDATAMODEL.ReplicaSet;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

import java.util.Map;

interface OpenFile {

  /**
   * Marker for an id that is not set.
   */
  long INVALID_ID = -1L;

  OpenFileRef acquireRef();

  ReplicationFileRef acquireReplicationRef(boolean updatesAccessTime);

  /**
   * Opening needs the caller's identity and a verifier for the capability, and reports rejection
   * as an ErrorResponseException.
   */
  void open(ClientIdentity identity, CapabilityVerifier verifier, FileAccessCapability
      fileAccessCapability) throws ErrorResponseException;

  void setAccessTime(long accessTime);

  void setModifyTime(long modifyTime);

  /**
   * Unlike setReplicaSet, this call also takes a capability handler and can fail with an
   * ErrorResponseException.
   */
  void updateReplicas(
      ReplicaSet replicaSet, CapabilityHandler capabilityHandler) throws ErrorResponseException;

  void fail(ErrorResponse errorResponse, ExecutionPolicy executionPolicy);

  /** Reports a failure without a quorum error state. */
  default void notifyFailure(long errorCode, ErrorResponse response,
      ExecutionPolicy failurePropagationPolicy) {

    // Passing null for the quorum error state is the only difference from calling
    // notifyFailureWith directly, so implementations must accept a null state.
    notifyFailureWith(errorCode, response, null, failurePropagationPolicy);
  }

  void notifyFailureWith(long errorCode,
      ErrorResponse response, QuorumErrorState quorumErrorState, ExecutionPolicy policy);

  void setReplicaSet(ReplicaSet replicaSet);

  /**
   * The lock stamp must be a held write lock on the file; the returned closer releases it when
   * closing finishes.
   */
  OpenFileCloser openHandle(long lockStamp, OpenFileTable table, Callback callback)
      throws ErrorResponseException;

  boolean isReplicationPending();

  String getFileId();

  ByteString getFileKey();

  ByteString getCellId();

  boolean isFileClosing();

  void flush();

  BlockMetadataRecord getLockManager();

  Map getOpenHandles();

  boolean hasPendingSetLocks();

  FileLockManager getFileData();

  boolean isDeleted();

  boolean isReplicated();

  long getSize();

  long getModifyTime();

  long getChangeTime();

  boolean isLocked();

  long getReplicaSetVersion();

  void setReplicaSetVersion(long version);
}
