/*
 * Walks the entries of a checkpoint file set between an optional start and end key, forward or
 * backward, one block at a time. The constructor turns the keys into global block indexes, maps
 * those to (file, offset) bounds and loads the first block. hasNext drains each block's own
 * iterator and then steps to the next or previous block until the bounds are passed; at that point
 * blockIterator becomes null. ownsBlocks decides whether blocks are freed as the walk moves on.
 * The forward, non-owning mode also exports whole files through emitFileEntries. close is
 * synchronized, and once it has run, hasNext throws instead of iterating.
 */
package com.peldavik.db.checkpoint;

import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.peldavik.database.kv.ByteBufferSlice;
import com.peldavik.bridge.DirectIoFile;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Counter3;
import com.peldavik.checkpoint2.EntrySink;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.RPC.ErrorType;

import lombok.SneakyThrows;

import java.io.IOException;
import java.nio.channels.ClosedByInterruptException;
import java.util.Iterator;
import java.util.zip.CRC32;

/** @see CheckpointBlock */
class CheckpointBlockIterator {
    /**
     * Shared by all instances and incremented when the fadvise hint in emitFileEntries throws
     * IOException; the checksum pass still continues.
     */
    private static final Counter3 fadviseFailedMetric = new Counter3(
            "/db/checkpointer/fadvise_failed", Metrics.MetricDescription.Unit.NO_UNIT,
            "Failed fadvise operations on database checkpoints");

    /**
     * Idempotent: a second call returns early and keeps the first deleted flag. That flag later
     * chooses the error hasNext raises: UNKNOWN_RPC_TARGET if the database was deleted,
     * RETRY_OTHER_IMMEDIATELY otherwise.
     */
    public synchronized void close(boolean deleted) {
        if (closed) {
            return;
        }

        this.closed = true;
        this.deleted = deleted;

        // free current block to prevent buffer leaks
        if (this.currentBlock != null) {
            this.currentBlock.free();
            this.currentBlock = null;
            this.blockIterator = null;
        }
    }

    /**
     * SneakyThrows lets the checked ErrorResponseException escape without a throws clause. The
     * loop returns true as soon as the current block has an entry. It skips blocks whose own
     * iterator yields nothing in range, and it ends only when a load sets blockIterator to null.
     */
    @SneakyThrows
    boolean hasNext() {
        if (this.closed) {
            throw new ErrorResponseException(
                    this.deleted ? RPC.ErrorType.UNKNOWN_RPC_TARGET : RPC.ErrorType.RETRY_OTHER_IMMEDIATELY,
                    "Iteration failed because database has been " + (this.deleted ? "deleted." : "closed."));
        }
        while (this.blockIterator != null) {
            if (this.blockIterator.hasNext()) {
                return true;
            }

            try {
                if (this.forward) {
                    this.loadBlock(false);
                } else {
                    this.loadPreviousBlock();
                }
            } catch (ErrorResponseException e) {
                // A failed load closes the iterator with deleted=false, so any later call fails
                // with RETRY_OTHER_IMMEDIATELY.
                this.close(false);
                throw e;
            }
        }

        return false;
    }

    @SneakyThrows
    void loadBlock(boolean initialize) throws ErrorResponseException {
        // Advancing adds the current block's window length to the offset and moves to offset 0 of
        // the next file once the file's data size is reached. For example, a 4096-byte block at
        // offset 8192 in a 12288-byte file gives 12288, which is not less than 12288, so the walk
        // goes to the next file at offset 0.
        if (!initialize) {
            // initialization uses the offsets set in the constructor
            final int blockSize = this.currentBlock.getWindowLength();
            assert blockSize > 0 : "invalid block size: " + blockSize;
            this.currentOffset += blockSize;

            if (this.currentOffset >= this.checkpoints.getBlockFile(this.currentFile).getDataSize()) {
                this.currentFile += 1;
                this.currentOffset = 0;
            }
        }

        try {
            // Positions compare as (file, offset) pairs. With endFile 2 and endOffset 4096, file 2
            // at offset 4096 still loads because the end block is included, while file 2 at offset
            // 8192 or any position in file 3 stops the walk.
            if (this.currentFile > this.endFile || this.currentFile == this.endFile && this.currentOffset > this.endOffset) {
                // iteration is finished since the next block starts after the requested end
                if (this.ownsBlocks && this.currentBlock != null) {
                    this.currentBlock.free();
                }
                this.currentBlock = null;
                this.blockIterator = null;
                this.firstKey = null;
                return;
            }

            // A block that is not owned is not freed here; its reference is simply replaced.
            if (this.ownsBlocks && this.currentBlock != null) {
                this.currentBlock.free();
                this.currentBlock = null;
            }
            this.currentBlock = checkpoints.openVerifiedReader(this.currentFile, this.currentOffset);
            // firstKey is set only when a block starts a file, from entry 0 of its start index.
            // Blocks in the middle of a file keep the earlier value.
            if (this.currentOffset == 0) {
                this.currentBlock.getStartIndex().readEntry(0, this.scratch);
                this.firstKey = this.scratch.toBytes();
            }

            // The block iterator applies the key bounds and direction itself. The file and offset
            // bounds only decide which blocks are visited.
            this.blockIterator = this.currentBlock.iterator(this.startKey, this.startInclusive, this.endKey, this.endInclusive,
                    this.forward, this.scratch);
        } catch (ErrorResponseException e) {
            // reads interrupted by a ClosedByInterruptException are not logged
            if (!(e.getCause() instanceof ClosedByInterruptException)) {
                Logging.logMessage(Logging.LEVEL_ERROR, this, "Could not read next block at file %s, offset=%d: %s",
                        checkpoints.getBlockFile(this.currentFile), this.currentOffset, e.getMessage());
            }
            // The exception is rethrown in every case, so hasNext and the constructor can close
            // the iterator.
            throw e;
        }
    }

    /**
     * Steps backward; this requires an owning iterator. Inside a file, the current block's offset
     * is passed as the ending offset of the block to read, and the walk stops once a block in
     * startFile begins before startOffset. At offset 0 it moves to the last block of the previous
     * file instead.
     */
    void loadPreviousBlock() throws ErrorResponseException {
        assert this.ownsBlocks;

        if (this.currentBlock.getBlockOffset() > 0) {
            try {
                this.currentBlock.free();

                // read the previous block
                this.currentBlock = this.checkpoints.openUnverifiedReader(this.currentFile, this.currentBlock.getBlockOffset());
                // The current file is compared against startFile here.
                if (this.currentFile == this.startFile && this.currentBlock.getBlockOffset() < this.startOffset) {
                    // iteration is finished since the previous block starts before the requested start
                    this.currentBlock.free();
                    this.currentBlock = null;
                    this.blockIterator = null;
                } else {
                    this.blockIterator = this.currentBlock.iterator(this.startKey, this.startInclusive, this.endKey,
                            this.endInclusive, false, this.scratch);
                }
            } catch (ErrorResponseException e) {
                // reads interrupted by a ClosedByInterruptException are not logged
                if (!(e.getCause() instanceof ClosedByInterruptException)) {
                    Logging.logMessage(Logging.LEVEL_ERROR, this, "Could not read previous block at file %s, ending offset=%d: %s",
                            this.checkpoints.getBlockFile(this.currentFile), this.currentBlock.getBlockOffset(), e.getMessage());
                }
                throw e;
            }

            return;
        }

        // no more blocks in this file, jump to previous file
        this.currentFile -= 1;
        // When startFile is 0, the decrement yields -1, which ends the iteration here.
        if (this.currentFile < this.startFile) {
            // iteration is finished since the start key is no longer included
            this.currentBlock.free();
            this.currentBlock = null;
            this.blockIterator = null;
            return;
        }

        try {
            // load last block of previous file
            this.currentBlock.free();
            // Passing the file's data size as the ending offset selects that file's last block.
            this.currentBlock = this.checkpoints.openUnverifiedReader(this.currentFile,
                    this.checkpoints.getBlockFile(this.currentFile).getDataSize());
            this.blockIterator = this.currentBlock.iterator(this.startKey, this.startInclusive, this.endKey, this.endInclusive,
                    false, this.scratch);
        } catch (ErrorResponseException e) {
            // reads interrupted by a ClosedByInterruptException are not logged
            if (!(e.getCause() instanceof ClosedByInterruptException)) {
                Logging.logMessage(Logging.LEVEL_ERROR, this, "Could not read previous block at file %s, ending offset=%d: %s",
                        this.checkpoints.getBlockFile(this.currentFile), this.currentBlock.getBlockOffset(), e.getMessage());
            }
            throw e;
        }
    }

    /**
     * Returns null once iteration has finished or the iterator has been closed.
     */
    Iterator getBlockIterator() {
        return this.blockIterator;
    }

    /**
     * The first key of the current file, recorded by loadBlock when it loads a block at offset 0.
     * Only the forward, non-owning mode may use it, as the asserts enforce.
     */
    byte[] getFirstKey() {
        assert this.forward;
        assert !this.ownsBlocks;
        return this.firstKey;
    }

    /**
     * Opens the first block of the following file, copies entry 0 of its start index into a new
     * array and frees the block. It returns null for the last file; for example, with 3 files and
     * currentFile 2, the test 2 < 2 fails.
     */
    @SneakyThrows
    byte[] getNextFileKey() {
        assert this.forward;
        assert !this.ownsBlocks;
        if (this.currentFile >= 0 && this.currentFile < this.checkpoints.getBlockFileCount() - 1) {
            CheckpointBlock block = this.checkpoints.openVerifiedReader((short) (this.currentFile + 1), 0);
            block.getStartIndex().readEntry(0, this.scratch);
            byte[] nextFileKey = this.scratch.toBytes();
            block.free();
            return nextFileKey;
        } else {
            return null;
        }
    }

    /**
     * Exports the current file. Its entries, from this file's first key up to the next file's
     * first key, go to the sink. If crc is given, the file's raw bytes are then reread in chunks
     * and checksummed. Finally the iterator moves to offset 0 of the next file.
     */
    void emitFileEntries(EntrySink sink, short fileIndex, CRC32 crc) throws ErrorResponseException {
        assert this.forward;
        assert !this.ownsBlocks;

        final String fileName = this.getCurrentFilePath();
        final Iterator entryIterator = this.checkpoints.seekIterator(this.getFirstKey(), this.getNextFileKey(), this.scratch);

        while (entryIterator.hasNext()) {
            BlockEntry entry = (BlockEntry) entryIterator.next();
            sink.add(entry);
        }

        // Calculate the checksum of the entry file
        if (crc != null) {
            // Chunks are capped at 8 MiB, so a 20 MiB file is read as 8, 8 and 4 MiB.
            int fileSize = this.getCurrentFileSize();
            int bytesToProcess = fileSize;
            try (final DirectIoFile file = DirectIoFile.open(fileName, 0)) {
                // Checking the size first means a file whose on-disk length differs from its
                // recorded data size fails with IO_ERROR instead of being partly checksummed.
                if (fileSize != file.size()) {
                    throw new ErrorResponseException(RPC.ErrorType.IO_ERROR,
                            "File " + file + " has unexpected size: " + file.size() + ", expected: " + fileSize);
                }
                long offset = 0;

                while (bytesToProcess > 0) {
                    ReusableBuffer buffer = null;
                    try {
                        buffer = BufferPool.allocate(Math.min(bytesToProcess, 8 * 1024 * 1024));
                        int numBytesRead = file.read(buffer.getBuffer(), offset);
                        try {
                            file.advise(offset, numBytesRead, 4);
                        } catch (IOException e) {
                            fadviseFailedMetric.increment();
                            Logging.logMessage(Logging.LEVEL_WARN, this, "posix_fadvise() failed while iterating checkpoint: %s",
                                    e);
                        }
                        // A short read fails the export, so the checksum always covers exactly
                        // fileSize bytes.
                        if (numBytesRead != buffer.limit()) {
                            throw new ErrorResponseException(RPC.ErrorType.IO_ERROR,
                                    "unexpected number of bytes read: " + numBytesRead + ", expected: " + buffer.limit());
                        }
                        // CRC32.update(ByteBuffer) consumes the bytes from position to limit, so
                        // the position is rewound to include the whole chunk.
                        buffer.position(0);
                        offset += numBytesRead;
                        bytesToProcess -= numBytesRead;

                        crc.update(buffer.getBuffer());
                    } finally {
                        // Returning the buffer in finally keeps pooled buffers from leaking when a
                        // read or size check throws.
                        if (buffer != null) {
                            BufferPool.free(buffer);
                        }
                    }
                }
                assert bytesToProcess == 0 : "bytesToProcess=" + bytesToProcess;
                assert offset == fileSize : "offset=" + offset + ", fileSize=" + fileSize;
            } catch (IOException e) {
                throw new ErrorResponseException(RPC.ErrorType.IO_ERROR,
                        "Could not read block file " + fileName + ": " + e.getMessage());
            }
        }

        // loadBlock(true) loads offset 0 of the next file without advancing again. Past endFile it
        // clears the block and iterator.
        this.currentBlock.free();
        this.currentFile += 1;
        this.currentOffset = 0;
        this.loadBlock(true);
    }

    /**
     * Returns null when currentFile is outside [0, file count), such as -1 or one past the last
     * file.
     */
    String getCurrentFilePath() {
        CheckpointFile2 f = this.currentFile >= 0 && this.currentFile < this.checkpoints.getBlockFileCount()
                ? this.checkpoints.getBlockFile(this.currentFile)
                : null;
        return f != null ? f.getPath() : null;
    }

    /**
     * Returns 0 when currentFile is outside [0, file count).
     */
    int getCurrentFileSize() {
        CheckpointFile2 f = this.currentFile >= 0 && this.currentFile < this.checkpoints.getBlockFileCount()
                ? this.checkpoints.getBlockFile(this.currentFile)
                : null;
        return f == null ? 0 : f.getDataSize();
    }

    /**
     * With no files, all four bounds become -1 and blockIterator stays null, so hasNext returns
     * false. A null startKey begins at block 0, and a null endKey ends at the last block (block
     * count - 1).
     */
    @SneakyThrows
    CheckpointBlockIterator(final CheckpointFileSet checkpoints, byte[] startKey, boolean startInclusive, byte[] endKey,
            boolean endInclusive, boolean forward, final boolean ownsBlocks) {
        this.checkpoints = checkpoints;
        this.startKey = startKey;
        this.startInclusive = startInclusive;
        this.endKey = endKey;
        this.endInclusive = endInclusive;
        this.forward = forward;
        this.ownsBlocks = ownsBlocks;
        this.scratch = new ByteBufferSlice();

        if (checkpoints.getBlockFileCount() <= 0) {
            this.startFile = -1;
            this.startOffset = -1;
            this.endFile = -1;
            this.endOffset = -1;
            return;
        }

        int startIndex = startKey == null ? 0 : checkpoints.seekBlock(startKey, this.scratch);
        int endIndex = endKey == null ? checkpoints.getBlockCount() - 1 : checkpoints.seekBlock(endKey, this.scratch);
        // neither key was found: the iterator stays empty
        if (startIndex == -1 && endIndex == -1) {
            this.startFile = -1;
            this.startOffset = -1;
            this.endFile = -1;
            this.endOffset = -1;
            return;
        }
        // a single missing key falls back to the first index
        startIndex = Math.max(startIndex, 0);
        endIndex = Math.max(endIndex, 0);

        // locateBlock maps a global block index to a file index (blockIndex) and a byte offset
        // inside that file.
        final BlockLocation startOffsets = checkpoints.locateBlock(startIndex, this.scratch);
        this.startFile = startOffsets.blockIndex;
        this.startOffset = startOffsets.blockOffset;

        final BlockLocation endOffsets = checkpoints.locateBlock(endIndex, this.scratch);
        this.endFile = endOffsets.blockIndex;
        this.endOffset = endOffsets.blockOffset;

        // A forward walk starts at the start bound and a backward walk at the end bound;
        // loadBlock(true) uses these positions without advancing.
        if (forward) {
            this.currentFile = this.startFile;
            this.currentOffset = this.startOffset;
        } else {
            this.currentFile = this.endFile;
            this.currentOffset = this.endOffset;
        }

        // Closing before rethrowing frees any block loaded before the failure.
        try {
            this.loadBlock(true);
        } catch (ErrorResponseException e) {
            this.close(false);
            throw e;
        }
    }

    private final CheckpointFileSet checkpoints;
    private final byte[] startKey;
    private final boolean startInclusive;
    private final byte[] endKey;
    private final boolean endInclusive;
    /**
     * The bounds are (file, offset) pairs; all four are -1 for an empty iterator.
     */
    private final short startFile, endFile;
    private final int startOffset, endOffset;
    private final boolean forward;
    private final boolean ownsBlocks;
    private final ByteBufferSlice scratch;

    /**
     * The current position; in forward mode currentOffset is where currentBlock begins within
     * currentFile.
     */
    private short currentFile;
    private int currentOffset;
    private CheckpointBlock currentBlock;
    private Iterator blockIterator;
    private byte[] firstKey;
    /**
     * Written under the lock in close but read by hasNext without it, so they are volatile to make
     * the change visible.
     */
    private volatile boolean closed;
    private volatile boolean deleted;
}
