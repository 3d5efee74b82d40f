/*
 * Wraps an IndexStore for the accounting index. Every write method hands an operation object to
 * the caller's ErrorClassifier through addChanges and never touches the store itself. forEachEntry
 * and getEntry read the store directly. The scoped writers and getEntry add the IndexKind prefix
 * to the caller's key, while putEntry asserts that its key already has a prefix IndexKind.valueOf
 * can recognise.
 */
package com.peldavik.metadata.accounting;

import com.google.common.base.Charsets;
import com.google.protobuf.ByteString;
import com.peldavik.database.transaction.ErrorClassifier;
import com.peldavik.metadata.volume.MetadataOperation;
import com.peldavik.metadata.volume.VolumeStatistics;

import java.util.Arrays;
import java.util.Map;

public class KeyValueOps {
  private final IndexStore store;

  public KeyValueOps(IndexStore store) {
    this.store = store;
  }

  public IndexStore getStore() {
    return store;
  }

  public void putEntry(byte[] key, AccountingValue value,
      ErrorClassifier errorHandling) {
    assert key != null && key.length > 0 &&
        IndexKind.valueOf(key) != null:
        "invalid key: " + new String(key, Charsets.UTF_8) + " " + Arrays.toString(key);
    errorHandling.addChanges(new PutValueOp(store, key, value));
  }

  public void putScopedEntry(MetadataOperation op, IndexKind scope, byte[] key,
      AccountingValue value, ErrorClassifier errorHandler) {
    assert key != null : "invalid key: <null>";
    assert key.length > 0 : "invalid key: <empty>";
    // The MergeRequest gets the prefixed key, not the caller's raw one, together with op.
    errorHandler.addChanges(
        MergeRequest.create(op, store, scope.addPrefixToKey(key), value));
  }

  /**
   * Same as the byte[] overload, but for a ByteString key; a null or empty key fails the
   * assertions when assertions are enabled.
   */
  public void putScopedEntry(MetadataOperation op, IndexKind scope, ByteString key, AccountingValue value,
      ErrorClassifier errorHandler) {
    assert key != null : "invalid key: <null>";
    assert key.size() > 0 : "invalid key: <empty>";
    errorHandler.addChanges(
        MergeRequest.create(op, store, scope.addPrefixToKey(key), value));
  }

  public void forEachEntry(EntryHandler callback) {
    for (Map.Entry<byte[], VolumeStatistics> entry : store.entries()) {
      // The IndexKind is decoded from each stored key, and the key is passed to the callback still
      // carrying its prefix.
      callback.handle(IndexKind.valueOf(entry.getKey()), entry.getKey(),
          entry.getValue());
    }
  }

  public VolumeStatistics getEntry(IndexKind kind, byte[] key) {
    assert key != null && key.length > 0;
    // The caller passes the key without a prefix; kind's prefix is added here before the lookup.
    return store.get(kind.addPrefixToKey(key));
  }

  public void loadAccounting(UsageAccumulator accounting, ErrorClassifier errorHandling) {
    // Queues an operation that feeds stored accounting into the given accumulator.
    errorHandling.addChanges(new LoadAccountingOp(store, accounting));
  }

  public void putDelta(byte[] key, long value, ErrorClassifier errorHandling) {
    assert key != null && key.length > 0 :
        "invalid key: " + new String(key, Charsets.UTF_8) + " " + Arrays.toString(key);
    errorHandling.addChanges(new IndexRecordSource(store, key, value));
  }

  public void putScopedDelta(MetadataOperation op, byte[] key, long value, ErrorClassifier errorHandling) {
    // Unlike the scoped entry writers, this method does not prefix the key; ScopedAddDeltaOp
    // receives it exactly as given.
    errorHandling.addChanges(new ScopedAddDeltaOp(op, store, key, value));
  }
}
