/*
 * Walks a key range of a CheckpointFileSet in either direction and turns each block entry into an
 * IndexRecord. The record is a placeholder when the value filter rejects the entry, raw bytes when
 * no prototype is given, and a parsed message otherwise. Every step holds the set's read lock. The
 * iterator registers with the set so that a checkpoint switch can rebuild its
 * CheckpointBlockIterator through refresh, resuming after the last returned key.
 */
package com.peldavik.db.checkpoint;

import com.peldavik.proto.Metrics;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.Message;
import com.peldavik.database.kv.KeyValueEntry;
import com.peldavik.database.kv.ProtoKeyValueEntry;
import com.peldavik.db.overlay.CursorOptions;
import com.peldavik.db.overlay.DeferredValue;
import com.peldavik.database2.DirectoryTreeIterator;
import com.peldavik.database2.IndexRecord;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Gauge2;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import lombok.SneakyThrows;

import java.util.Arrays;
import java.util.NoSuchElementException;

public class DiskIndexIterator implements DirectoryTreeIterator {
  private static final Gauge2 openIteratorsMetric =
      new Gauge2("/db/iterator/open_disk_index_iterators",
          Metrics.MetricDescription.Unit.NO_UNIT, "Open iterators");

  private final CheckpointFileSet index;
  private final boolean ascending;
  private final byte[] startKey;
  private final boolean startInclusive;
  private final byte[] endKey;
  private final boolean endInclusive;
  private final Message message;
  private final CursorOptions valueFilter;
  private final DeferredValue deferredValue;

  /**
   * Replaced by refresh under the set's write lock; next and hasNext read it only under the read
   * lock.
   */
  private volatile CheckpointBlockIterator internalIterator;
  // Last key returned; refresh() resumes the iteration after this key.
  private volatile byte[] currentKey;
  /**
   * Records whether next has returned anything; refresh uses it to decide whether the resumed
   * bound stays inclusive.
   */
  private volatile boolean returnedAny;
  private volatile boolean invalidated;

  DiskIndexIterator(CheckpointFileSet index, byte[] start, boolean inclStart, byte[] end, boolean inclEnd,
      boolean ascending) {
    this(index, start, inclStart, end, inclEnd, ascending, null, null);
  }


  public DiskIndexIterator(CheckpointFileSet index, byte[] start,
      boolean inclStart,
      byte[] end, boolean inclEnd, boolean ascending,
      Message prototype,
      CursorOptions valueFilter) {
    this.index = index;
    this.ascending = ascending;

    this.startKey = start;
    this.startInclusive = inclStart;
    this.endKey = end;
    this.endInclusive = inclEnd;
    this.message = prototype;

    this.valueFilter = valueFilter;
    // One DeferredValue is reused: every rejected entry returns the same object with its key
    // reset, so an earlier rejected record changes when a later one is returned.
    this.deferredValue =
        valueFilter == null ? null : new DeferredValue();

    this.internalIterator =
        new CheckpointBlockIterator(index, start, inclStart, end, inclEnd,
            ascending, true);
    // Starts at the bound refresh would resume from: the start key when ascending, the end key
    // when descending.
    this.currentKey = ascending ? start : end;
    index.registerIterator(this);
    openIteratorsMetric.increment();
  }


  @Override
  @SneakyThrows
  public IndexRecord next() {
    long stamp = index.getLock().readLock();
    try {
      if (!internalIterator.hasNext()) {
        throw new NoSuchElementException();
      }
      BlockEntry entry = (BlockEntry) internalIterator.getBlockIterator().next();
      final byte[] key = entry.getKey();
      // currentKey and returnedAny are set before the value is built, so a later parse failure
      // still counts this key as returned for refresh.
      currentKey = key;
      returnedAny = true;
      final IndexRecord result;
      try {
        // The filter reads the value through a CodedInputStream over a read-only slice, before and
        // instead of any parse into a message.
        if (valueFilter != null && !valueFilter.accept(key,
            CodedInputStream.newInstance(entry.getValueSlice()
                                                      .getReadOnlySlice()))) {
          deferredValue.setKey(key);
          result = deferredValue;
        } else if (message == null) {
          byte[] value = entry.getValue();
          result = new KeyValueEntry(key, value);
        } else {
          result =  new ProtoKeyValueEntry(key, null,
              entry.getValueSlice().parseMessage(message));
        }
      } catch (ErrorResponseException e ) {
        Logging.logMessage(Logging.LEVEL_ERROR, this, "(d:%s) Unexpected error when " +
            "parsing value '%s' of key '%s' (%s) of database %s",
            index.getDeviceId(),
            Arrays.toString(entry.getValue()),
            Arrays.toString(entry.getKey()),
            entry.getKey(),
            index.getDatabaseName());
        throw e;
      }

      if (entry.getValueSlice().isReleased()) {
        entry.getValueSlice().releaseBuffer(false);
      }
      return result;
    } finally {
      index.getLock().unlockRead(stamp);
    }
  }

  @Override
  public boolean hasNext() {
    long stamp = index.getLock().readLock();
    try {
      return internalIterator.hasNext();
    } finally {
      index.getLock().unlockRead(stamp);
    }
  }

  @Override
  public void close() {

    // Passes the invalidated flag to the cursor; closeInternal sets that flag before calling
    // close. No lock is taken here.
    this.internalIterator.close(invalidated);
    index.unregisterIterator(this);
    openIteratorsMetric.decrement();

  }

  public void markInvalidated() {
    this.invalidated = true;
  }

  /**
   * Runs under the set's write lock during a switch. Once a key has been returned, the bound at
   * currentKey is made exclusive, so no key is returned twice; before that, the original bound's
   * inclusivity is kept.
   */
  void refresh() {
    if (internalIterator != null) {
      internalIterator.close(invalidated);
    }
    // For example, ascending over [a, z] after returning c resumes at (c, z]. Before any key is
    // returned, currentKey is still a and the original inclusivity of a is kept.
    if (ascending) {
      internalIterator = new CheckpointBlockIterator(index, currentKey,
          !returnedAny && startInclusive,
          endKey, endInclusive,
          ascending, true);
    } else {
      internalIterator = new CheckpointBlockIterator(index, startKey,
          startInclusive, currentKey, !returnedAny && endInclusive,
          ascending, true);
    }
  }

  CheckpointBlockIterator getInternalIterator() {
    return internalIterator;
  }

}
