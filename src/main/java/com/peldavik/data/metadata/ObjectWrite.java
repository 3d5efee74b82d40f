package com.peldavik.data.metadata;

import com.peldavik.proto.STORAGESERVICE;
import com.google.common.base.Preconditions;
import com.peldavik.data.replication2.ChecksumProvider;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.proto.STORAGESERVICE.BlockMetadata;
import com.peldavik.rpc.ErrorResponses;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An object write, consisting of one or more blocks as metadata
 * and (optional) data. The data is passed in as one buffer, but with the
 * possibility to set a block's offset to mark the first new byte for the object.
 */
public class ObjectWrite implements Iterable<BlockState> {

    /** Target object number */
    private final long objectNumber;

    /** Block states of this write (an empty list if no block metadata was given). */
    private final List<BlockState> blocks;

    /** Highest block version of this write. */
    private long objectVersion;

    /** True if all block numbers are specified sequentially, but might have offsets (for partial writes). */
    private boolean sequential;

    /** True if at least one block is deallocated. */
    private boolean anyDeallocated;

    /** True if <em>all</em> blocks are deallocated. */
    private boolean allDeallocated;

    /** True if at least one block is a padding block. */
    private boolean hasPaddingBlock;

    /** True if at least one block has an offset. */
    private boolean hasFlaggedBlock;

    /** True if at least one block has an expected block version. */
    private boolean hasExpectedBlockVersion;

    /** True for a full object write. */
    private boolean fullObject;

    /** Size of this write in bytes */
    private int writtenSize;

    public ObjectWrite(long objectNumber,
            List<STORAGESERVICE.BlockMetadata> pbBlocks,
            BlockMetadataRecord objectLayout,
            ReusableBuffer data) throws ErrorResponseException {
        this(objectNumber, pbBlocks, objectLayout, null, data, false);
    }

    public ObjectWrite(long objectNumber,
                  List<STORAGESERVICE.BlockMetadata> pbBlocks,
                  BlockMetadataRecord objectLayout,
                  ChecksumProvider checksumProvider,
                  ReusableBuffer data,
                  boolean deallocateData) throws ErrorResponseException {

        ErrorResponses.checkArgument(0 <= objectNumber,
            "Invalid write target object number: %d", objectNumber);

        final int blockSizeBytes = objectLayout.getBlockSizeBytes();
        final boolean hasChecksums = objectLayout.hasChecksums();
        this.objectNumber = objectNumber;
        this.blocks = new ArrayList<>(pbBlocks.size());
        this.sequential = true;
        this.allDeallocated = true;

        if (pbBlocks.isEmpty()) {
            // without block metadata no data may be written
            ErrorResponses.checkArgument(data == null || !data.hasRemaining(),
                    "No block metadata for write");
            this.writtenSize = -1;
            return;
        }

        final STORAGESERVICE.BlockMetadata lastBMD = pbBlocks.get(pbBlocks.size() - 1);
        // start at the last block
        writtenSize = lastBMD.getBlockNumber() * blockSizeBytes - 1;

        long numBytes = data == null ? 0 : data.remaining();
        ErrorResponses.checkArgument(0 <= numBytes && numBytes <= objectLayout.getObjectSizeBytes(),
                "Write too large! %d bytes exceeds the object size of %d bytes",
                numBytes, objectLayout.getObjectSizeBytes());

        long bytesLeft = numBytes;
        // -1 lets block 0 pass the strict ascending check and marks "no previous block" for the
        // sequential test.
        int prevBlockNumber = -1;
        int aggregatedOffset = 0;

        // process the metadata from top to bottom
        for (final STORAGESERVICE.BlockMetadata pbBlock : pbBlocks) {
            ErrorResponses.checkArgument(pbBlock.getBlockNumber() >= 0,
                    "Invalid block number: %d", pbBlock.getBlockNumber());
            ErrorResponses.checkArgument(prevBlockNumber < pbBlock.getBlockNumber(),
                    "Block metadata not in strict ascending order");
            ErrorResponses.checkArgument(pbBlock.getBlockOffset() >= 0,
                    "Invalid block offset: %d", pbBlock.getBlockOffset());
            // The offset must fall inside the block (the length counts the bytes after it), so a
            // partial block always holds at least one byte.
            ErrorResponses.checkArgument(pbBlock.getBlockOffset() < blockSizeBytes,
                    "Invalid block offset %d for block size %d",
                    pbBlock.getBlockOffset(), blockSizeBytes);
            ErrorResponses.checkArgument(pbBlock.getBlockOffset() + pbBlock.getBlockLength() <= blockSizeBytes,
                    "Write too large! %d bytes off:%d len:%d exceeds the maximal block size of %d bytes",
                    pbBlock.getBlockOffset() + pbBlock.getBlockLength(), pbBlock.getBlockOffset(), pbBlock.getBlockLength(), blockSizeBytes);

            // Offsets of all blocks are summed because each one shifts the data within the object;
            // the total is checked against the object size after the loop.
            aggregatedOffset += pbBlock.getBlockOffset();

            // Check block versions: without a checksum provider every non-padding block
            // carries its version, with one the version is taken from the provider
            if (checksumProvider == null) {
                ErrorResponses.checkArgument(pbBlock.getPaddingBlock() || pbBlock.getBlockVersion() > 0,
                    "Block version for non-padding block missing");
                ErrorResponses.checkArgument(!pbBlock.getPaddingBlock() || pbBlock.getBlockVersion() == 0,
                    "Unexpected block version for padding block: %d", pbBlock.getBlockVersion());
            } else {
                ErrorResponses.checkArgument(pbBlock.getBlockVersion()==0,
                    "Unexpected block version for batch write request: %d", pbBlock.getBlockVersion());
            }
            final BlockState block = new BlockState(blockSizeBytes, hasChecksums);
            block.loadMetadata(pbBlock, deallocateData);
            if ((checksumProvider != null) && !pbBlock.getPaddingBlock()) {
                // version comes from the checksum provider
                block.setVersion(checksumProvider.nextVersion());
            }

            // The object version is the highest block version; padding blocks add 0, so a write of
            // only padding blocks fails the final version check.
            this.objectVersion = Math.max(this.objectVersion, block.getVersion());

            if (prevBlockNumber >= 0 && block.getNumber() != prevBlockNumber + 1) {
                this.sequential = false;
            }
            // An offset on any block after the first breaks contiguity, so only the first block
            // may carry an offset in a sequential write.
            if (prevBlockNumber >= 0 && block.hasOffset()) {
                this.sequential = false;
            }
            prevBlockNumber = block.getNumber();

            if (block.isDeallocated()) {
                this.anyDeallocated = true;
            } else {
                this.allDeallocated = false;
            }

            if (block.isPadding()) {
                this.hasPaddingBlock = true;
            }

            if (block.hasExpectedBlockVersion()) {
                this.hasExpectedBlockVersion = true;
            }

            if (block.hasOffset()) {
                this.hasFlaggedBlock = true;
            }
            this.blocks.add(block);

            // break when we reach the last block
            if (pbBlock == lastBMD) {
                // The last block is left out of the byte count below because its size comes from
                // its length, from deallocation, or from the bytes left over.
                break;
            }

            // calculate the number of bytes taken by 'internal' blocks
            if (pbBlock.getDeallocated() || pbBlock.getPaddingBlock()) {
                assert pbBlock.getDeallocated() || pbBlock.getPaddingBlock();
                bytesLeft -= blockSizeBytes;
            } else {
                // A data block holds blockSize minus offset bytes of the buffer. Example:
                // 4096-byte blocks and offset 100 use 3996 bytes.
                bytesLeft += pbBlock.getBlockOffset() - blockSizeBytes;
            }
        }

        // Checked after the loop because aggregatedOffset is complete only once every block has
        // been seen.
        ErrorResponses.checkArgument(aggregatedOffset + numBytes <= objectLayout.getObjectSizeBytes(),
                "Write too large! %d bytes with an aggregated offset of %d exceeds the object size of %d bytes",
                            numBytes, aggregatedOffset, objectLayout.getObjectSizeBytes());
        // now handle the last block
        if (lastBMD.getBlockLength() > 0) {
            // explicit block length
            this.writtenSize += lastBMD.getBlockOffset() + lastBMD.getBlockLength();
        } else if (lastBMD.getDeallocated() || deallocateData) {
            // a deallocated last block counts as a full block
            this.writtenSize += blockSizeBytes;
        } else /* last block contains data */ {
            // Whatever data is left after the internal blocks must fit into the last block after
            // its offset.
            ErrorResponses.checkArgument(lastBMD.getBlockOffset() + bytesLeft <= blockSizeBytes,
                "Write too large! %d bytes exceeds the maximal block size of %d bytes",
                lastBMD.getBlockOffset() + bytesLeft, blockSizeBytes);
            // A negative remainder means the internal blocks claimed more bytes than the buffer
            // holds.
            Preconditions.checkState(bytesLeft >= 0,
                    "Invalid size of last block: %s (numBytes: %s): %s",
                    bytesLeft, numBytes, pbBlocks);
            this.writtenSize += lastBMD.getBlockOffset() + bytesLeft;
        }

        // we encountered a full object write
        if (numBytes == objectLayout.getObjectSizeBytes()
                && !this.anyDeallocated && !this.hasPaddingBlock) {
            assert this.sequential;
            assert !this.hasFlaggedBlock;
            assert this.blocks.size() == objectLayout.getObjectSizeBytes() / blockSizeBytes :
                    "invalid block metadata count " + this.blocks.size() + " for " + objectLayout;
            this.fullObject = true;
        }

        // The deallocate override is valid only when every block ended up deallocated after
        // loadMetadata.
        ErrorResponses.checkArgument(!deallocateData || this.allDeallocated,
                "Not all blocks were deallocated although the deallocate override is set.");
        ErrorResponses.checkArgument(this.objectVersion > 0, "Received write with invalid object version %s",
                this.objectVersion);
    }

    /**
     * Construct a write from existing block states.
     */
    public ObjectWrite(long objectNumber, List<BlockState> blocks, boolean fullObject, int writtenSize) {
        this.objectNumber = objectNumber;
        this.blocks = blocks;
        this.writtenSize = writtenSize;
        this.sequential = true;
        this.allDeallocated = true;

        int prevBlockNumber = -1;
        for (final BlockState block : blocks) {
            Preconditions.checkArgument(!block.isPadding() || block.getVersion() == 0,
                          "Unexpected block version for padding block: " + block.getVersion());

            this.objectVersion = Math.max(this.objectVersion, block.getVersion());

            if (prevBlockNumber >= 0 && block.getNumber() != prevBlockNumber + 1) {
                this.sequential = false;
            }
            if (prevBlockNumber >= 0 && block.hasOffset()) {
                this.sequential = false;
            }
            prevBlockNumber = block.getNumber();

            if (block.isDeallocated()) {
                this.anyDeallocated = true;
            } else {
                this.allDeallocated = false;
            }

            if (block.isPadding()) {
                this.hasPaddingBlock = true;
            }

            if (block.hasExpectedBlockVersion()) {
                this.hasExpectedBlockVersion = true;
            }

            if (block.hasOffset()) {
                this.hasFlaggedBlock = true;
            }
        }

        this.fullObject = fullObject;
    }

    @Override
    public Iterator<BlockState> iterator() {
        return this.blocks.iterator();
    }

    //
    // Getters
    //

    public long getObjectNumber() {
        return this.objectNumber;
    }

    public long getObjectVersion() {
        return this.objectVersion;
    }

    /** Get the first block written.
     */
    public BlockState getFirstBlock() {
        assert !this.isEmpty();
        return this.blocks.get(0);
    }

    /** Get the last block written. */
    public BlockState getLastBlock() {
        assert !this.isEmpty();
        return this.blocks.get(this.blocks.size() - 1);
    }

    /** Get the total size written in this operation */
    public int getWrittenSize() {
        return this.writtenSize;
    }

    /**
     * Serialize block metadata into Protobuf format.
     */
    public List<STORAGESERVICE.BlockMetadata> getBlockMetadata(boolean recordBlockLength) {
        List<STORAGESERVICE.BlockMetadata> result = new ArrayList<STORAGESERVICE.BlockMetadata>(this.blocks.size());
        for (BlockState st : this.blocks) {
            result.add(st.toMetadata(recordBlockLength));
        }
        return result;
    }

    //
    // Predicates
    //

    public boolean isEmpty() {
        return this.blocks.isEmpty();
    }

    /** True for a full object write. */
    public boolean isFullObject() {
        return this.fullObject;
    }

    public boolean hasExpectedBlockVersion() {
        assert !this.isEmpty();
        return hasExpectedBlockVersion;
    }

    public boolean isAnyDeallocated() {
        assert !this.isEmpty();
        return anyDeallocated;
    }

    /**
     * Get the number of blocks in this write.
     */
    int size() {
        return blocks.size();
    }

    /** True if all block numbers are sequential, but might have offsets. */
    boolean isSequential() {
        assert !this.isEmpty();
        return sequential;
    }

    /**
     * True iff all blocks are deallocated.
     */
    public boolean isAllDeallocated() {
        assert !this.isEmpty();
        return allDeallocated;
    }

    boolean hasPaddingBlock() {
        assert !this.isEmpty();
        return hasPaddingBlock;
    }

    boolean hasFlaggedBlock() {
        assert !this.isEmpty();
        return hasFlaggedBlock;
    }

    /**
     * Size taken by the blocks of this write, as computed by BlockState.
     */
    int getBlockCount() {
        // Gives BlockState's offset for a block index equal to the block count, not the number of
        // blocks itself.
        return BlockState.offsetOf(blocks.size());
    }

    /**
     * Write all blocks to the buffer, optionally deallocating them.
     */
    void writeBlocks(ReusableBuffer buffer, boolean deallocate) {
        for (BlockState block : this.blocks) {
            // Blocks with offsets cannot be serialized this way, because writeToBuffer writes each
            // block as a whole.
            Preconditions.checkArgument(!block.hasOffset());
            if (deallocate) {
                block.setDeallocated2(true);
            }
            block.writeToBuffer(buffer);
        }
    }
}
