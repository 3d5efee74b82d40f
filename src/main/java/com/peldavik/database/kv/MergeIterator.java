package com.peldavik.database.kv;

import com.peldavik.metrics.Gauge;
import com.peldavik.database2.DirectoryTreeIterator;
import com.peldavik.database2.IndexRecord;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import lombok.SneakyThrows;

import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Merging iterator for overlay databases.
 * Takes a list of iterators and returns their records merged in key order.
 */
public class MergeIterator implements DirectoryTreeIterator, ManagedIterator {
  private final static Gauge openIteratorsMetric =
      new Gauge("/db/iterator/open_overlay_merge_iterators",
          Metrics.MetricDescription.Unit.NO_UNIT, "Open iterators");

  // next value to return from next(), or null
  private IndexRecord current;

  // heads of all iterator, or null if that iterator is exhausted
  private final IndexRecord[] heads;

  private final List<DirectoryTreeIterator> iterators;
  private final Comparator comparator;
  private final boolean descending;
  private final boolean keepTombstones;
  private final OverlayDb owner;

  private volatile boolean closed;
  private volatile boolean deleted;

  /** Instantiates a new MergeIterator. The iterators must be in order, highest priority first. */
  public MergeIterator(List<DirectoryTreeIterator> iterators,
                       Comparator comparator,
                       boolean descending,
                       boolean keepTombstones,
                       OverlayDb owner) {
    this.iterators = iterators;
    this.comparator = comparator;
    this.descending = descending;
    this.keepTombstones = keepTombstones;
    this.owner = owner;
    heads = new IndexRecord[iterators.size()];
    for (int i = 0; i < heads.length; i++) {
      // Each source is primed with its first record so advance can compare all heads. An empty
      // source starts as null.
      heads[i] = iterators.get(i).hasNext() ? iterators.get(i).next().copy() : null;
    }
    // The first result is fetched up front, so hasNext only needs to check whether current is
    // null.
    current = advance();
    openIteratorsMetric.increment();
  }

  @Override
  @SneakyThrows
  public boolean hasNext() {
    if (closed) {
      // After close, iteration fails with an error. A deleted database gives UNKNOWN_RPC_TARGET; a
      // plain close asks the caller to retry elsewhere.
      throw new ErrorResponseException(deleted ? RPC.ErrorType.UNKNOWN_RPC_TARGET : RPC.ErrorType.RETRY_OTHER_IMMEDIATELY,
          "Iteration failed because database has been " + (deleted ? "deleted" : "closed"));
    }
    return current != null;
  }

  @Override
  @SneakyThrows
  public IndexRecord next() {
    if (closed) {
      throw new ErrorResponseException(deleted ? RPC.ErrorType.UNKNOWN_RPC_TARGET : RPC.ErrorType.RETRY_OTHER_IMMEDIATELY,
          "Iteration failed because database has been " + (deleted ? "deleted" : "closed"));
    }

    if (current == null) {
      throw new NoSuchElementException();
    }
    IndexRecord ret = current;
    current = advance();
    return ret;
  }

  @Override
  public void close() {
    // Repeated close calls are ignored so the owner's removeIterator and the gauge decrement run
    // only once.
    if (closed) {
      // already closed
      return;
    }
    closed = true;

    if (owner != null) {
      owner.removeIterator(this);
    }
    for (DirectoryTreeIterator it : iterators) {
      it.close();
    }
    openIteratorsMetric.decrement();
  }

  @Override
  public void releaseConsumed() {
  }

  @Override
  public void markDbDeleted() {
    this.deleted = true;
  }

  // picks the next value to return from all non-null heads, skipping tombstones unless keepTombstones is set.
  private IndexRecord advance() {
    while (true) {
      int minIndex = 0;
      // Index 0 is the starting candidate; if its head is null, the first non-null head replaces
      // it. For example, with heads {null, "b", "a"} ascending, minIndex moves to 1 and then to 2.
      for (int i = 1; i < heads.length; i++) {
        if (heads[i] == null) {
          continue;
        }
        // exhausted iterators are skipped
        final byte[] candidate = heads[i].getKey();
        final byte[] minKey = heads[minIndex] == null ? null : heads[minIndex].getKey();
        // The candidate stays with minIndex when it is not strictly better in the iteration
        // direction: not smaller when ascending, not larger when descending. Ties therefore keep
        // the earlier, higher-priority source.
        if (heads[minIndex] != null
            && (descending || comparator.compare(candidate, minKey) >= 0)
            && (!descending || comparator.compare(candidate, minKey) <= 0)) {
          if (comparator.compare(candidate, minKey) == 0) {
            // advance this iterator to avoid duplicates
            DirectoryTreeIterator it = iterators.get(i);
            // A lower-priority head with the same key is skipped, so each key is returned once,
            // with the highest-priority record.
            heads[i] = it.hasNext() ? it.next().copy() : null;
          }
        } else {
          minIndex = i;
        }
      }
      // With no iterators at all, heads[0] would be out of range, so an empty list yields no
      // records.
      IndexRecord candidate = heads.length == 0 ? null : heads[minIndex];
      if (candidate == null) {
        return null;
      }
      DirectoryTreeIterator it = iterators.get(minIndex);
      heads[minIndex] = it.hasNext() ? it.next().copy() : null;
      // A tombstone is consumed and the loop continues to the next key, unless keepTombstones asks
      // for it to be returned.
      if (keepTombstones || !candidate.isDeleted()) {
        return candidate;
      }
    }
  }
}
