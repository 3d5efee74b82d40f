package com.peldavik.db.checkpoint;

import com.peldavik.database.kv.ByteBufferSlice;
import com.peldavik.database.kv.BlockFormat;
import com.peldavik.bridge.DirectIoFile;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.foundation.ByteBufferSource;
import com.peldavik.foundation.ChecksumStrategy;
import com.peldavik.foundation.ChecksummedFrameChannel;
import com.peldavik.foundation.ByteRange;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.ByteBufferChannel;
import com.peldavik.metrics.Counter;
import com.peldavik.metrics.Counter3;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import lombok.SneakyThrows;

/**
 * Checkpoint block that contains a start and an end mini-page.
 */
public class CheckpointBlock {
  // Start and end index mini-page pair.
  final MiniPage startIndex;
  final MiniPage endIndex;

  // A buffer of ByteBufferSlices keeps the data for the query lifetime.
  final ReusableBuffer buffer;

  // The entry prefix compression restart interval.
  private final int restartInterval;
  // The checkpoint block type.
  private final short type;
  // Starting offset of this block within its underlying byte array.
  private final int blockOffset;
  // Checkpoint window length including the frame metadata.
  private final int windowLength;

  private static final AtomicIntegerFieldUpdater FREED_UPDATER =
      AtomicIntegerFieldUpdater.newUpdater(CheckpointBlock.class, "freed");
  @SuppressWarnings("unused")
  // Actually used as an AtomicInteger by FREED_UPDATER.
  private volatile int freed;

  private static final BooleanConstant MADVISE_ENABLED =
      new BooleanConstant("db.checkpointer.enableMadvise", true);

  private static final Counter3 MADVISE_FAILED_METRIC = new Counter3(
      "/db/checkpointer/madvise_failed", Metrics.MetricDescription.Unit.NO_UNIT,
      "Failed madvise operations on database checkpoints");

  /** The header consists of 4 * 4 byte. */
  public static final int HEADER_SIZE = 4 * 4;
  public static final int NO_CHILD_OFFSET = -1;
  public static final int NO_OFFSET = -1;

  /**
   * Construct a CheckpointBlock from a buffer positioned at the given point in a ReusableBuffer for
   * the underlying byte array.
   */
  @SneakyThrows
  public CheckpointBlock(ByteBuffer block, short type, int offset, boolean isForward,
      BlockFormat blockFormat, ChecksumStrategy checksumStrategy, Counter lookupBlockMetric,
      ByteBufferChannel lookupBlockByteMetric) {
    assert (block.position() == 0 && block.limit() == block.capacity()) :
        "unexpected buffer bounds: " + block;
    this.type = type;
    ByteRange bounds;
    try (ChecksummedFrameChannel checksummedChannel = new ChecksummedFrameChannel(
        new ByteBufferSource(block), checksumStrategy)) {
      bounds = isForward ? checksummedChannel.locateBlock(offset) :
          checksummedChannel.locateBlockByStopMark(offset);
    } catch (IOException e) {
      throw new ErrorResponseException(RPC.ErrorType.IO_ERROR, e);
    }
    // The window adds the minimum frame size to the payload length so madvise covers the frame
    // metadata as well.
    this.windowLength = bounds.end - bounds.start +
        (int) ChecksummedFrameChannel.getMinFrameSize();
    // A backward lookup is given the offset of the block's end, so the block starts one window
    // length earlier.
    blockOffset = isForward ? offset : offset - windowLength;
    lookupBlockByteMetric.record(bounds.end - bounds.start);
    assert (bounds.end - bounds.start > 0) :
        "Block read window of length <=0: " + bounds;
    this.buffer = ReusableBuffer.wrap(block);
    final ByteBuffer buf = this.buffer.getBuffer();
    // Header: end index offset, restart interval, start and end child offsets.
    int pos = bounds.start;
    // The first header field is relative to the payload start and marks where the start index ends
    // and the end index begins.
    final int limitBlob = bounds.start + buf.getInt(pos);
    pos += Integer.BYTES;
    this.restartInterval = buf.getInt(pos);
    pos += Integer.BYTES;
    final int startChildOffset = buf.getInt(pos);
    pos += Integer.BYTES;
    final int endChildOffset = buf.getInt(pos);
    // pos now sits HEADER_SIZE bytes past bounds.start, at the first start-index entry.
    pos += Integer.BYTES;

    // NO_CHILD_OFFSET selects a flat offset table bounded by limitBlob; otherwise a prefix index
    // takes the child offset.
    if (startChildOffset == NO_CHILD_OFFSET) {
      this.startIndex =
          new OffsetTableMiniPage(buf, restartInterval, pos, limitBlob, this, blockFormat);
    } else {
      this.startIndex =
          new PrefixBlockIndex(buf, restartInterval, pos, startChildOffset, this, blockFormat);
    }
    if (endChildOffset == NO_CHILD_OFFSET) {
      // A flat end index reaches from limitBlob to the end of the payload.
      this.endIndex =
          new OffsetTableMiniPage(buf, restartInterval, limitBlob, bounds.end, this,
              blockFormat);
    } else {
      this.endIndex =
          new PrefixBlockIndex(buf, restartInterval, limitBlob, endChildOffset, this, blockFormat);
    }
    lookupBlockMetric.increment();
  }

  /**
   * Check whether a key matching the given key exists in the start index of the checkpoint block.
   * @param key A byte array representation of a key.
   * @param scratch A scratch ByteBufferSlice without retention guarantees beyond this call.
   * @return Whether the key might exist in the CheckpointBlock.
   */
  public boolean mayContain(byte[] key, ByteBufferSlice scratch) {
    return startIndex.findExact(key, scratch) != -1;
  }

  /**
   * If an entry for key exists in the start index, read the corresponding entry of the end index.
   * <p> The end index is only read if the key is found in the start index.
   *
   * @param key The key to be found in the index.
   * @param found A ByteBufferSlice to copy the value that corresponds to the key into.
   * @return true if the key was found; false otherwise.
   */
  public boolean lookup(byte[] key, ByteBufferSlice found) {
    // The same offset addresses matching entries in both mini-pages, which is why the start offset
    // is used to read the end index.
    final int startOffset = startIndex.findExact(key, found);
    if (startOffset == -1) {
      return false;
    }
    endIndex.readEntry(startOffset, found);
    return true;
  }

  /**
   * Return an iterator for the range spanned by the start and end key both inclusive or exclusive.
   *
   * @param startKey The start key of the range.
   * @param startInclusive Whether the startKey is inclusive.
   * @param endKey The end key of the range.
   * @param endInclusive Whether the endKey is inclusive.
   * @param forward Whether the iterator traverses the range from smallest to biggest key or
   *     the other way around. Start and end keys are still exclusive or inclusive the same way.
   * @param scratch A scratch ByteBufferSlice for an anchor entry without retention guarantees beyond
   *     the next call to next().
   */
  public Iterator iterator(byte[] startKey, boolean startInclusive, byte[] endKey,
      boolean endInclusive, boolean forward, ByteBufferSlice scratch) {

    // Both bounds are resolved in the start index; a value of -1 is let through by the assert.
    final int start = startInclusive ? startIndex.lowerBound(startKey, scratch) :
        startIndex.upperBound(startKey, scratch);
    assert (start >= -1) : "invalid block start offset: " + start;

    final int stop = endInclusive ? startIndex.lastLessOrEqual(endKey, scratch) :
        startIndex.lastLessThan(endKey, scratch);

    assert (stop >= -1) : "invalid block end offset: " + stop;
    return new BlockEntryIterator(this, start, stop, forward);
  }

  /** Return the start index of the block. */
  public MiniPage getStartIndex() {
    return startIndex;
  }

  /** Return the end index of the block. */
  public MiniPage getEndIndex() {
    return endIndex;
  }

  public int getRestartInterval() {
    return restartInterval;
  }

  short getType() {
    return type;
  }

  int getBlockOffset() {
    return blockOffset;
  }

  /** Returns the length of the block in its ReusableBuffer, including the frame metadata. */
  int getWindowLength() {
    return this.windowLength;
  }

  /** Get the buffer for the block. */
  public ReusableBuffer getBuffer() {
    return buffer;
  }

  /**
   * Release the resources associated with this block. This returns the block's ReusableBuffer to
   * the buffer pool. Any further operations on this object's data might yield undefined results.
   */
  public void free() {
    // getAndSet ensures the buffer goes back to the pool at most once, even if free() and
    // freeWithMadvise() race or repeat.
    if ( FREED_UPDATER.getAndSet(this, 1) == 0 ) {
      if ( buffer != null ) {
        BufferPool.free(buffer);
      }
    }
  }

  /**
   * Like free(), but first advises the kernel that the block's pages are no longer needed. Only
   * done if madvise is enabled.
   */
  public void freeWithMadvise() {
    // The madvise range starts at blockOffset and spans windowLength, matching the frame located
    // in the constructor.
    if ( FREED_UPDATER.getAndSet(this, 1) == 0 ) {
      if ( buffer != null && MADVISE_ENABLED.get() ) {
        try {
          DirectIoFile.posixMadvise(buffer.getBuffer(), blockOffset, windowLength,
              4 /* MADV_DONTNEED */);
        } catch (IOException e) {
          // A failed madvise is counted and logged but the buffer is still freed.
          MADVISE_FAILED_METRIC.increment();
          Logging.logMessage(Logging.LEVEL_WARN, this, "posix_madvise() failed: %s", e);
        }
      }
      if ( buffer != null ) {
        BufferPool.free(buffer);
      }
    }
  }
}
