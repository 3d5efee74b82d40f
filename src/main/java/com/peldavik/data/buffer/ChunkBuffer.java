package com.peldavik.data.buffer;

import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.proto.GlobalTypes.OSDWriteResponse;
import com.peldavik.proto.STORAGESERVICE.BlockMetadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The data of a chunk together with its object version, commit id, block metadata and deferred
 * file size update.
 */
public class ChunkBuffer implements Cloneable {
  /**
   * Valid commit ids are greater than this value; see hasCommitId().
   */
  public final static long NO_COMMIT_ID = -1;

  private final long objectVersion;
  private final long commitId;
  private final ReusableBuffer buffer;
  // Metadata of the blocks contained in the buffer, may be empty
  private final List<STORAGESERVICE.BlockMetadata> blockMetadata;
  // Deferred file size update, may be null
  private GlobalTypes.OSDWriteResponse fileSize;

  /**
   * Creates a new ChunkBuffer without data and block metadata.
   *
   * @param objectVersion the version of the buffer
   * @param commitId commit id of the buffer, or {@link #NO_COMMIT_ID} if unset
   */
  public ChunkBuffer(long objectVersion, long commitId) {
    // No buffer: getRemaining() returns 0 and getBufferList() returns null.
    this(objectVersion, commitId, Collections.emptyList(), null);
  }

  public ChunkBuffer(long objectVersion, long commitId, List<STORAGESERVICE.BlockMetadata> blockMeta,
                     ReusableBuffer buffer) {
    this(objectVersion, commitId, blockMeta, buffer, null);
  }

  public ChunkBuffer(long objectVersion, GlobalTypes.OSDWriteResponse metadata) {
    this(objectVersion, NO_COMMIT_ID, metadata);
  }
  
  private ChunkBuffer(long objectVersion, long commitId, GlobalTypes.OSDWriteResponse metadata) {
    this(objectVersion, commitId, Collections.emptyList(), null, metadata);
  }

  /**
   * This private constructor only supports internal cloning. Will create a duplicate of
   * all fields, but not clone the respective buffer content.
   */
  private ChunkBuffer(ChunkBuffer rhs) {
    // The view shares the content with the original but has its own position and limit, so slicing
    // one does not move the other. The metadata list and file size object are shared, not copied.
    this(rhs.objectVersion, rhs.commitId, rhs.blockMetadata, rhs.buffer == null ? null :
        rhs.buffer.createViewBuffer(), rhs.fileSize);
  }

  private ChunkBuffer(long objectVersion, long commitId, List<STORAGESERVICE.BlockMetadata> blockMeta,
                      ReusableBuffer buffer, GlobalTypes.OSDWriteResponse fileSize) {
    this.objectVersion = objectVersion;
    this.commitId = commitId;
    this.blockMetadata = blockMeta;
    this.buffer = buffer;
    this.fileSize = fileSize;
  }

  /**
   * Returns true if the {@link ChunkBuffer} contains a commit id.
   */
  public boolean hasCommitId() {
    return commitId > NO_COMMIT_ID;
  }

  /**
   * Returns the object version that the {@link ChunkBuffer} refers to.
   */
  public long getObjectVersion() {
    return objectVersion;
  }

  /**
   * Returns the object commit id that the {@link ChunkBuffer} refers to.
   */
  public long getObjectCommitId() {
    return commitId;
  }

  /**
   * True when the chunk names a stored object version but holds no data of it: the object's
   * blocks are missing on disk.
   */
  public boolean isIncomplete(int blockSize) {
    return buffer == null && objectVersion > 0;
  }

  /**
   * Returns the data referenced by the {@link ChunkBuffer}, or null.
   */
  public ReusableBuffer getBuffer() {
    return buffer;
  }

  public List<ReusableBuffer> getBufferList() {
    // Null rather than an empty list when the chunk has no data.
    return buffer == null ? null : List.of(buffer);
  }

  /**
   * Returns true if the buffer holds fewer bytes than required by the last block with a valid
   * version, i.e. the object needs to grow.
   */
  public boolean needsResize(long objectSize) {
    // Without block metadata no resize is needed
    if (blockMetadata.isEmpty()) {
      return false;
    }

    long newObjectSize = 0;
    // Scans from the last block backwards, because only the highest valid block determines the
    // required size.
    for (int i = blockMetadata.size() - 1; i >= 0; i--) {
      // Only uses block metadata that has valid data
      if (blockMetadata.get(i).getBlockVersion() > 0) {
        // The size needed to reach the first byte of that block. For example, block number 3 with
        // objectSize 4096 needs 3 * 4096 + 1 = 12289 bytes, so 12288 remaining bytes triggers a
        // resize.
        newObjectSize = blockMetadata.get(i).getBlockNumber() * objectSize + 1;
        break;
      }
    }
    return getRemaining() < newObjectSize;
  }

  /**
   * Gets the remaining number of bytes available in the buffer.
   */
  public int getRemaining() {
    return buffer == null ? 0 : buffer.remaining();
  }

  /**
   * Gets the metadata for the buffer contents
   */
  public List<STORAGESERVICE.BlockMetadata> getBlockMetadata() {
    return blockMetadata;
  }

  /**
   * Gets the (deferred) file size update for this buffer.
   */
  public GlobalTypes.OSDWriteResponse getFileSize() {
    return fileSize;
  }

  /**
   * Sets the (deferred) file size update for this buffer.
   */
  public void setFileSize(GlobalTypes.OSDWriteResponse fileSize) {
    this.fileSize = fileSize;
  }

  /**
   * Returns the buffer to the pool; views created from it by slice() or duplicate() should not be
   * used afterwards.
   */
  public void free() {
    BufferPool.free(buffer);
  }

  /**
   * Returns a sub buffer starting at offset and at most length long. The buffer is sliced at block
   * granularity. Object version, commit id and file size are inherited from the instance on which
   * this function is called.
   */
  public ChunkBuffer slice(long offset, int length, int objectSize, boolean isAlignedToBlocks) {
    assert offset >= 0;
    assert length >= 0;
    assert !isAlignedToBlocks || (length % objectSize == 0);

    // The whole chunk fits in the requested range, so it is returned as a duplicate without
    // walking the metadata.
    if (offset == 0 && getRemaining() <= length) {
      // Can return self with duplicate field values
      return duplicate();
    } else if (length == 0) {
      // Won't have a buffer or metadata
      return new ChunkBuffer(objectVersion, commitId, fileSize);
    }

    // Check block alignment: Find first metadata affected by the slice
    int bytesAvailable = 0;
    // Each metadata entry covers objectSize bytes, except the last one when the slice is not
    // aligned.
    int metadataStart = 0;
    int metadataEnd = blockMetadata.size() - 1;
    while(metadataStart <= metadataEnd) {
      // bytesAvailable counts the bytes of the blocks skipped before the offset. For example, with
      // objectSize 4096 and offset 8192, two blocks are skipped and bytesAvailable ends at 8192.
      assert bytesAvailable <= offset;

      // If not aligned to blocks, the last block is counted with its exact length when it is set
      boolean useAccurateSize = !isAlignedToBlocks && metadataStart == metadataEnd;
      STORAGESERVICE.BlockMetadata metadata = blockMetadata.get(metadataStart);
      int blockEnd = lengthOf(metadata, objectSize, useAccurateSize);
      // The offset falls inside this block, so the slice starts at the block boundary
      // bytesAvailable, which may be before the offset.
      if (offset < bytesAvailable + blockEnd) {
        break;
      }
      bytesAvailable += blockEnd;
      metadataStart++;
    }

    if (metadataStart > metadataEnd) {
      // Offset beyond end of block metadata: Create empty chunk
      return new ChunkBuffer(objectVersion, commitId, fileSize);
    }

    // Slice out metadata and determine the length covered by the sliced blocks
    int bytesSliced = 0;
    List<STORAGESERVICE.BlockMetadata> slicedMetadata = new ArrayList<>();
    // Whole blocks are taken until at least length bytes are covered, so the slice can exceed
    // length by up to one block.
    while (metadataStart <= metadataEnd && bytesSliced < length) {
      STORAGESERVICE.BlockMetadata metadata = blockMetadata.get(metadataStart);
      bytesSliced += lengthOf(metadata, objectSize,
          !isAlignedToBlocks && metadataStart == metadataEnd);
      slicedMetadata.add(metadata);
      metadataStart++;
    }

    // Slice out buffer
    int chunkPayloadEnd = Math.min(bytesAvailable + bytesSliced, getRemaining());
    ReusableBuffer slicedPayload = null;
    // If the buffer ends before the first sliced block, the result carries metadata but no
    // payload.
    if (getRemaining() >= bytesAvailable && chunkPayloadEnd > bytesAvailable) {
      slicedPayload = buffer.createViewBuffer(bytesAvailable, chunkPayloadEnd);
    }

    return new ChunkBuffer(objectVersion, commitId, slicedMetadata, slicedPayload, fileSize);
  }

  /*
   * Returns the block's own length if it is the last block and its length is set, the default
   * length otherwise
   */
  private static int lengthOf(
      STORAGESERVICE.BlockMetadata metadata, int defaultLength, boolean isLast) {
    // A block length of 0 or less means unset, so the default length applies.
    return (isLast && metadata.getBlockLength() > 0) ? metadata.getBlockLength() : defaultLength;
  }

  public ChunkBuffer duplicate() {
    return new ChunkBuffer(this);
  }

  @Override
  public Object clone() {
    return duplicate();
  }
}
