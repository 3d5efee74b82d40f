/*
 * Walks an inclusive range of entry offsets in a checkpoint block, forward or backward, handing
 * out pooled entries that reference the block's start and end mini-pages.
 */
package com.peldavik.db.checkpoint;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Simple iterator for CheckpointBlock entry ranges. */
class BlockEntryIterator implements Iterator {

  final CheckpointBlock block;
  private final int startOffset;
  private final int endOffset;
  private final boolean forward;
  private int current;

  BlockEntryIterator(CheckpointBlock block, int start, int end, boolean forward) {
    this.block = block;
    this.startOffset = start;
    this.endOffset = end;
    this.forward = forward;
    // Both bounds are inclusive: start 2, end 4 forward yields 2, 3, 4; if start exceeds end,
    // hasNext is false at once.
    this.current = forward ? start : end;
  }

  @Override
  public boolean hasNext() {
    return forward ? this.current <= this.endOffset : this.current >= this.startOffset;
  }

  public BlockEntry nextEntry() {
    if (hasNext()) {
      // Only the final offset in travel order is flagged to release the block, and only when the
      // block has a buffer.
      boolean releaseBlock = (forward ? current == endOffset : current == startOffset) &&
          this.block.buffer != null;
      final BlockEntry pair =
          EntryPairPool.obtain(this.block.startIndex, this.block.endIndex, this.current,
              releaseBlock);
      this.current = forward ? this.current + 1 : this.current - 1;
      return pair;
    } else {
      throw new NoSuchElementException();
    }
  }

  @Override public Object next() {
    return nextEntry();
  }
}
