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
 * Adds a delta to a volume counter for a metadata operation: the record holds the new count,
 * annotated with the operation and, for a counted key, the delta.
 */
class ScopedAddDeltaOp implements RecordSource {

  private final MetadataOperation operation;
  private final IndexStore store;
  private final byte[] key;
  private final long delta;

  ScopedAddDeltaOp(MetadataOperation operation, IndexStore store, byte[] key, long delta) {
    this.operation = operation;
    this.store = store;
    this.key = key;
    this.delta = delta;
  }

  @Override
  public Collection<IndexRecord2> getRecords(LogSequenceNumber lsn) {
    // Added under the store's lock when sequenced, so the record holds the total including all
    // earlier deltas.
    long value = store.addCount(lsn, key, delta);
    List<DBDATAMODEL.Record.RecordAnnotation> annotations = AnnotationDelta.forOperation(operation);
    AnnotationType type = AnnotationType.forVolumeKey(key);
    // A key with no delta type gets only the operation annotations, so listeners hear nothing of
    // its change.
    if (type != null) {
      annotations.add(AnnotationDelta.toAnnotation(type, delta));
    }
    return Collections.singletonList(IndexStore.toCounterRecord(key, value, annotations));
  }
}
