/*
 * Merges a delta into the usage value under a key when the transaction produces its records. The
 * store does the merge at the given log sequence number and returns the merged value. That value
 * goes into a single usage record, so the log holds the result as well as the change.
 */
package com.peldavik.metadata.accounting;

import com.peldavik.database.transaction.RecordSource;
import com.peldavik.database2.IndexRecord2;
import com.peldavik.metadata.volume.MetadataOperation;
import com.peldavik.proto.DBDATAMODEL;
import com.peldavik.replication.log.LogSequenceNumber;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Adds a usage delta under a prefixed key for a metadata operation: the record holds the new
 * value, annotated with the operation and the delta.
 */
class MergeRequest implements RecordSource {

  private final MetadataOperation operation;
  private final IndexStore store;
  private final byte[] key;
  private final AccountingValue delta;

  private MergeRequest(MetadataOperation operation, IndexStore store, byte[] key, AccountingValue delta) {
    this.operation = operation;
    this.store = store;
    this.key = key;
    this.delta = delta;
  }

  static MergeRequest create(MetadataOperation operation, IndexStore store, byte[] key, AccountingValue delta) {
    return new MergeRequest(operation, store, key, delta);
  }

  @Override
  public Collection<IndexRecord2> getRecords(LogSequenceNumber lsn) {
    // The record carries the value after the merge, not the delta, so a reader can take it as it
    // stands.
    AccountingValue value = store.mergeUsage(lsn, key, delta);
    List<DBDATAMODEL.Record.RecordAnnotation> annotations = AnnotationDelta.forOperation(operation);
    // Operation annotations come first and the delta's follow; the list from forOperation must
    // accept additions.
    annotations.addAll(delta.toAnnotations());
    return Collections.singletonList(IndexStore.toUsageRecord(key, value, annotations));
  }
}
