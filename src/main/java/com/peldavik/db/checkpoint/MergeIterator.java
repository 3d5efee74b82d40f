/*
 * Merges a primary DirectoryTreeIterator with an optional secondary DiskCursorState into one
 * sorted sequence in the given direction, keeping one look-ahead record from each side. When both
 * sides hold the same key, the primary record wins and the secondary one is dropped. Deleted
 * primary records are skipped, so they also hide the matching secondary key. Value slices that
 * report isReleased are collected and released only by releaseConsumed or close. canSkip and seek
 * let a caller hand a whole secondary file to an EntrySink instead of stepping through it.
 */
package com.peldavik.db.checkpoint;

import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.peldavik.database.kv.BlockFormat;
import com.peldavik.database.kv.ByteBufferSlice;
import com.peldavik.database.kv.ManagedIterator;
import com.peldavik.database.kv.OverlayDb;
import com.peldavik.checkpoint2.EntrySink;
import com.peldavik.database2.DirectoryTreeIterator;
import com.peldavik.database2.IndexRecord;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metrics.Gauge2;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.RPC.ErrorType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.NoSuchElementException;
import java.util.zip.CRC32;

public class MergeIterator implements ManagedIterator {

  private static final Gauge2 openMergeIteratorsMetric =
      new Gauge2("/db/iterator/open_internal_merge_iterators",
          Metrics.MetricDescription.Unit.NO_UNIT,
          "Open iterators");

  private final DirectoryTreeIterator primary;
  private final DiskCursorState secondary;
  /**
   * These are the look-ahead records of each side, null once taken or exhausted;
   * currentFromPrimary says which one next returns.
   */
  private IndexRecord current;
  private BlockEntry secondaryCurrent;
  private boolean currentFromPrimary;
  private final BlockFormat keyComparator;
  private final boolean ascending;
  private final OverlayDb owner;
  /**
   * Holds slices of returned or dropped secondary entries until releaseConsumed or close releases
   * them.
   */
  private Collection consumed;
  private volatile boolean closed;

  /**
   * @param primary a TreeIterator
   * @param secondary an Iterator
   */
  public MergeIterator(DirectoryTreeIterator primary,
      DiskCursorState secondary, BlockFormat keyComparator,
      boolean ascending, OverlayDb owner) {
    assert primary != null;

    this.primary = primary;
    this.secondary = secondary;
    this.keyComparator = keyComparator;
    this.ascending = ascending;
    this.owner = owner;
    this.consumed = new ArrayList();

    // Fills both look-aheads so that hasNext is correct before the first next.
    advance();
    openMergeIteratorsMetric.increment();
  }

  public boolean hasNext() throws ErrorResponseException {
    if (closed) {
      throw new ErrorResponseException(RPC.ErrorType.RETRY_OTHER_IMMEDIATELY,
          "Internal " +
          "iteration failed because" +
          " database has been closed");
    }
    return currentFromPrimary ? current != null : secondaryCurrent != null;
  }

  public IndexRecord next() throws ErrorResponseException {
    if (closed) {
      throw new ErrorResponseException(RPC.ErrorType.RETRY_OTHER_IMMEDIATELY,
          "Internal " +
          "iteration failed because" +
          " database has been closed");
    }
    IndexRecord result =
        currentFromPrimary ? current : secondaryCurrent;
    if (result == null) {
      throw new NoSuchElementException();
    }

    // The slice is queued rather than released now, because the returned entry is backed by it.
    if (!currentFromPrimary && secondaryCurrent.getValueSlice().isReleased()) {
      consumed.add(secondaryCurrent.getValueSlice());
    }
    if (currentFromPrimary) {
      current = null;
    } else {
      secondaryCurrent = null;
    }
    advance();
    return result;
  }

  /**
   * Returns true only when four things hold: the secondary is at the first key of its current
   * file, a next file exists, the primary's pending key is not before that next file's first key
   * (or the primary has none), and the file is larger than blockSizeToHit. In ascending order,
   * this means no pending primary key falls inside the current file. For example, with
   * blockSizeToHit 4096, a 4096-byte file gives false and an 8192-byte file gives true.
   */
  public boolean canSkip(int blockSizeToHit) {
    if (secondary == null) {
      return false;
    }
    // The secondary iterator may be exhausted
    if (secondaryCurrent == null) {
      return false;
    }
    byte[] firstKey = secondary.getFirstKey();

    if (firstKey != null &&
        keyComparator.compare(secondaryCurrent.getKey(), firstKey) == 0) {

      byte[] secondaryNextFileKey = secondary.getNextFileKey();
      if (secondaryNextFileKey == null) {
        return false;
      }
      if (current != null && keyComparator.compare(secondaryNextFileKey,
          current.getKey()) > 0) {
        // The primary iterator has not yet caught up with the end of the
        // current file.
        return false;
      } else if (secondary.getCurrentFileSize() <= blockSizeToHit) {
        return false;
      } else {
        return true;
      }
    } else {
      return false;
    }
  }

  /**
   * Hands the rest of the secondary's current file to writer through emitFileEntries and returns
   * that file's path. It needs a secondary look-ahead, as exists after canSkip returns true.
   */
  public String seek(EntrySink writer, short deviceIndex, CRC32 crc)
      throws ErrorResponseException {
    String filepathToIngest =
        this.secondary.getCurrentFilePath();
    if (this.secondaryCurrent.getValueSlice().isReleased()) {
      consumed.add(this.secondaryCurrent.getValueSlice());
    }
    this.secondaryCurrent = null;
    secondary.emitFileEntries(writer, deviceIndex, crc);
    // Move on to the first entry after the emitted file.
    advance();
    return filepathToIngest;
  }


  @Override
  public void close() {
    // Idempotent; after this, hasNext and next throw RETRY_OTHER_IMMEDIATELY.
    if (this.closed) {
      return;
    }
    this.closed = true;

    if (this.owner != null) {
      this.owner.removeIterator(this);
    }
    if (secondaryCurrent != null) {
      // The pending look-ahead was never returned, so its buffer is released at once.
      secondaryCurrent.getValueSlice().releaseBuffer(true);
    }
    releaseConsumed();
    if (this.secondary != null) {
      this.secondary.close();
    }
    openMergeIteratorsMetric.decrement();
  }

  @Override
  public void releaseConsumed() {
    for (Object o : consumed) {
      ((ByteBufferSlice) o).releaseBuffer(true);
    }
    this.consumed.clear();
  }

  @Override
  public void markDbDeleted() {
  }

  /**
   * Loops until a record is chosen or both sides are exhausted.
   */
  private void advance() {

    while (true) {
      if (current == null) {
        if (primary.hasNext()) {
          current = primary.next();
        }
      }

      if (secondaryCurrent == null) {
        if (secondary != null && secondary.hasNext()) {
          secondaryCurrent =
              secondary.hasNext() ? secondary.next() : null;
        }
      }

      // On equal keys, the secondary entry is dropped and replaced by its successor, so the
      // primary version shadows it.
      if (current != null && secondaryCurrent != null &&
          keyComparator
              .compare(secondaryCurrent.getKey(), current.getKey()) ==
          0) {
        if (secondaryCurrent.getValueSlice().isReleased()) {
          consumed.add(secondaryCurrent.getValueSlice());
        }
        secondaryCurrent = secondary.hasNext() ? secondary.next() : null;
      }

      if (secondaryCurrent == null && current == null) {
        return;
      }

      if (secondaryCurrent == null) {
        currentFromPrimary = true;
      } else if (current == null) {
        currentFromPrimary = false;
      } else {

        // Ascending takes the smaller key and descending the larger, and ties go to the primary.
        // For example, primary a, c and secondary b, c in ascending order yield a, b, then c from
        // the primary.
        if (ascending ? keyComparator.compare(secondaryCurrent.getKey(),
            current.getKey()) < 0 :
            keyComparator.compare(secondaryCurrent.getKey(),
                current.getKey()) > 0) {
          currentFromPrimary = false;
        } else {
          currentFromPrimary = true;
        }
      }

      assert currentFromPrimary ? current != null : secondaryCurrent != null;

      // Skip deleted entries coming from the primary iterator.
      if (currentFromPrimary && current.isDeleted()) {
        current = null;
        continue;
      }
      break;
    }

  }
}
