package com.peldavik.metadata.accounting;

import com.peldavik.database.transaction.RecordSource;
import com.peldavik.database2.IndexRecord2;
import com.peldavik.database.kv.ByteComparators;
import com.peldavik.replication.log.LogSequenceNumber;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Replaces the whole accounting of a volume with what an accumulator collected (counts and usage
 * values): the accumulator is told of no further changes, and each key that changes gets a record
 * with its new value, annotated with the difference, so a log reader ends at the same numbers.
 */
class LoadAccountingOp implements RecordSource {

  private final IndexStore store;
  private final UsageAccumulator accumulator;

  LoadAccountingOp(IndexStore store, UsageAccumulator accumulator) {
    this.store = store;
    this.accumulator = accumulator;
  }

  @Override
  public Collection<IndexRecord2> getRecords(LogSequenceNumber lsn) {
    // Removed before taking the totals, so what it hands over no longer changes.
    store.removeListener(accumulator);
    Map<byte[], Long> counts = accumulator.takeCounts();
    Map<byte[], AccountingValue> usage = accumulator.takeUsage();
    List<IndexRecord2> records = new ArrayList<>();

    for (byte[] key : IndexStore.counterKeys()) {
      long value = counts.getOrDefault(key, 0L);
      // Example: a stored count of 10 and an accumulated 7 give a record of 7 annotated with -3.
      long delta = value - store.getCount(key);
      if (delta == 0) {
        continue;
      }
      store.getTreeNodeVersion(lsn, key, value);
      AnnotationType type = AnnotationType.forVolumeKey(key);
      // A counter with no delta type is still written, but without an annotation.
      records.add(IndexStore.toCounterRecord(key, value, type == null
          ? Collections.emptyList()
          : Collections.singletonList(AnnotationDelta.toAnnotation(type, delta))));
    }

    TreeSet<byte[]> usageKeys = new TreeSet<>(ByteComparators.LEXICOGRAPHIC);
    usageKeys.addAll(store.usageKeys());
    // The union of both key sets, so a key present only in the store is set to EMPTY and removed.
    usageKeys.addAll(usage.keySet());
    for (byte[] key : usageKeys) {
      AccountingValue value = usage.getOrDefault(key, AccountingValue.EMPTY);
      AccountingValue old = store.putUsage(lsn, key, value);
      // The value is stored even when unchanged, but only a changed key gets a record.
      if (value.equals(old)) {
        continue;
      }
      records.add(IndexStore.toUsageRecord(key, value, value.add(old.negate()).toAnnotations()));
    }
    return records;
  }
}
