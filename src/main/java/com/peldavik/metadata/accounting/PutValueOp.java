package com.peldavik.metadata.accounting;

import com.peldavik.database.transaction.RecordSource;
import com.peldavik.database2.IndexRecord2;
import com.peldavik.replication.log.LogSequenceNumber;

import java.util.Collection;
import java.util.Collections;

/**
 * Sets the usage value under a prefixed key: the record holds the new value, annotated with the
 * difference to the value it replaces.
 */
class PutValueOp implements RecordSource {

  private final IndexStore store;
  private final byte[] key;
  private final AccountingValue value;

  PutValueOp(IndexStore store, byte[] key, AccountingValue value) {
    this.store = store;
    this.key = key;
    this.value = value;
  }

  @Override
  public Collection<IndexRecord2> getRecords(LogSequenceNumber lsn) {
    AccountingValue old = store.putUsage(lsn, key, value);
    // Annotated with new minus old: replacing 5 with 8 logs +3. With no earlier value, the old one
    // is EMPTY.
    return Collections.singletonList(
        IndexStore.toUsageRecord(key, value, value.add(old.negate()).toAnnotations()));
  }
}
