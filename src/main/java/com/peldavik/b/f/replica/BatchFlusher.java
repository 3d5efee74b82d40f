package com.peldavik.b.f.replica;

import com.peldavik.db.replication.ReplicaSet;
import com.peldavik.db.replication.ReplicaSetRegistry;

import java.util.ArrayList;
import java.util.List;

public class BatchFlusher {
  private final TransactionLogManager storageNotifier;
  private ReplicaSetRegistry replicator;

  public BatchFlusher(TransactionLogManager storageNotifier) {
    this.storageNotifier = storageNotifier;
  }

  public void setReplicator(ReplicaSetRegistry replicator) {
    this.replicator = replicator;
  }

  /**
   * Hands a sealed {@link LogBatch} over for replication (if it has a replica
   * set) and for the log write.
   */
  void flush(LogBatch batch) {
    ReplicaSet replicaSet = batch.getReplicateTo();
    if (replicaSet != null) {
      // Each replica gets its own set of buffer views, so sending to one replica does not move the
      // positions seen by the others or by the local log write.
      int size = replicaSet != null ? replicaSet.size() : 0;
      List bufferCopies = new ArrayList(size);
      for (int i = 0; i < size; i++) {
        bufferCopies.add(batch.copyBuffers());
      }
      replicator.updateReplicaSet(batch, replicaSet, bufferCopies);

      // Send the already serialized batched log entries to storage notifier.
      storageNotifier.dispatchRequest(batch);
    } else {
      // nothing to replicate
      batch.onReplicationSuccess();

      // Send the already serialized batched log entries to storage notifier.
      storageNotifier.dispatchRequest(batch);
    }
  }
}
