package com.peldavik.db.overlay;

import com.google.protobuf.CodedInputStream;
import com.peldavik.database2.DirectoryTreeIterator;
import com.peldavik.database2.IndexRecord;
import lombok.SneakyThrows;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Cursor over the entries of one overlay layer (or a range of it), in the order of the given view.
 * Deleted entries come out as tombstones carrying their key; values the cursor options do not
 * accept come out as a shared {@link DeferredValue}.
 */
class OverlayEntryIterator implements DirectoryTreeIterator {

  private final Iterator<Map.Entry<byte[], IndexRecord>> entries;
  private final CursorOptions cursorOptions;
  private final DeferredValue deferredValue;

  OverlayEntryIterator(Set<Map.Entry<byte[], IndexRecord>> entries, CursorOptions cursorOptions) {
    this.entries = entries.iterator();
    this.cursorOptions = cursorOptions;
    // This is created only when there is a filter, because next uses it only then.
    this.deferredValue = cursorOptions == null ? null : new DeferredValue();
  }

  @Override
  public boolean hasNext() {
    return entries.hasNext();
  }

  @Override
  @SneakyThrows
  public IndexRecord next() {
    Map.Entry<byte[], IndexRecord> entry = entries.next();
    byte[] key = entry.getKey();
    IndexRecord record = entry.getValue();
    // The identity check works because layers store the single shared TOMBSTONE. That tombstone
    // has no key, so a new one is made carrying this key.
    if (record == BucketRequest.TOMBSTONE) {
      return new BucketRequest(key);
    }
    // @SneakyThrows lets the checked exception from accept pass through undeclared.
    if (cursorOptions != null
        && !cursorOptions.accept(key, CodedInputStream.newInstance(record.getValue()))) {
      deferredValue.setKey(key);
      // This is the shared instance, so a caller keeping it past the next call must copy it.
      return deferredValue;
    }
    return record;
  }

  @Override
  public void close() {
  }
}
