/*
 * Holds the metadata of one fixed-size block and converts it between a 16-byte buffer entry and
 * the STORAGESERVICE.BlockMetadata protobuf message. loadFromBuffer and writeToBuffer read and
 * write the same layout of version, CRC, a one-byte checksum, a flag byte and a two-byte length.
 * computeChecksum recomputes that checksum so isValid can compare it with the stored byte.
 * loadMetadata and toMetadata handle the protobuf form, and loadMetadata checks ranges as it
 * reads. A version of 0 marks a padding block, and a stored length of 0 stands for the full block
 * length.
 */
package com.peldavik.data.metadata;

import com.google.common.base.Preconditions;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.proto.STORAGESERVICE;

public class BlockState {
    /**
     * 65536, one more than the largest two-byte value; a length equal to it is encoded as 0 by
     * writeToBuffer and reported as the maximum again by getLength.
     */
    static final int MAX_BLOCK_LENGTH = (int) Math.pow(2, Short.SIZE);
    /**
     * Bytes per buffer entry: 8 version + 4 CRC + 1 checksum + 1 flags + 2 length = 16.
     */
    private static final int ENTRY_SIZE = 16;
    private static final byte DEFAULT_FLAGS = toFlagByte(false);
    /**
     * -1 marks an unset offset or expected version; hasOffset and hasExpectedBlockVersion test for
     * it.
     */
    private static final int UNSET_INT = -1;
    private static final long UNSET_LONG = -1;

    private final int maxLength;
    private final boolean persistLength;

    private int number;
    private long version;
    private int offset;
    private long expectedVersion;
    private int length;
    private int crc;
    private boolean deallocated;

    // raw values read from the buffer
    private byte storedChecksum;
    private byte flags;


    /**
     * With persistLength the length must fit the two-byte field, so blockLength may not exceed
     * MAX_BLOCK_LENGTH; the assert only runs with assertions enabled.
     */
    BlockState(int blockLength, boolean persistLength) {
        assert !persistLength || blockLength <= MAX_BLOCK_LENGTH : "Persist block length is not supported; "
                + "the block size limit is greater 64K: " + blockLength;
        maxLength = blockLength;
        this.persistLength = persistLength;
        flags = DEFAULT_FLAGS;
        offset = UNSET_INT;
        expectedVersion = UNSET_LONG;
    }

    /**
     * Copies every field, all of them primitives, so the copy shares no state with the source.
     */
    private BlockState(BlockState other) {
        maxLength = other.maxLength;
        persistLength = other.persistLength;
        number = other.number;
        version = other.version;
        length = other.length;
        crc = other.crc;
        flags = other.flags;
        deallocated = other.deallocated;
        offset = other.offset;
        expectedVersion = other.expectedVersion;
        storedChecksum = other.storedChecksum;
    }

    /**
     * Byte position of a block's entry in the metadata buffer; block 3 starts at 3 * 16 = 48.
     */
    static int startOf(int blockNumber) {
        return blockNumber * ENTRY_SIZE;
    }

    static int getEntrySize() {
        return ENTRY_SIZE;
    }

    public static int offsetOf(int blockNumber) {
        return blockNumber * ENTRY_SIZE;
    }

    void loadMetadata(STORAGESERVICE.BlockMetadata metadata, boolean overwriteAsDeallocated) {
        Preconditions.checkArgument(metadata.getBlockNumber() >= 0, "invalid number for block %s", metadata.getBlockNumber());
        number = metadata.getBlockNumber();

        // A padding block must carry zero CRC, version and length and must not be deallocated; any
        // failed check throws IllegalArgumentException, and its version 0 is what isPadding tests.
        if (metadata.getPaddingBlock()) {
            Preconditions.checkArgument(metadata.getCrc() == 0, "invalid CRC for padding block %s", metadata.getCrc());
            Preconditions.checkArgument(metadata.getBlockVersion() == 0, "invalid version for padding block %s", metadata.getBlockVersion());
            Preconditions.checkArgument(metadata.getBlockLength() == 0, "invalid length for padding block %s", metadata.getBlockLength());
            Preconditions.checkArgument(!metadata.getDeallocated(), "padding blocks must not be deallocated");

            version = 0;
        } else {
            version = metadata.getBlockVersion();
        }

        Preconditions.checkArgument(metadata.getBlockOffset() >= 0, "invalid writebuffer block offset %s", metadata.getBlockOffset());
        offset = metadata.hasBlockOffset() ? metadata.getBlockOffset() : UNSET_INT;

        // overwriteAsDeallocated forces the deallocated state even when the record says otherwise;
        // flags are rebuilt from it, so only the deallocation bit is kept.
        deallocated = overwriteAsDeallocated || metadata.getDeallocated();

        Preconditions.checkArgument(metadata.getBlockLength() >= 0, "invalid block length %s", metadata.getBlockLength());
        Preconditions.checkArgument(metadata.getBlockLength() <= maxLength, "block length exceeds limit %s (%s)",
                metadata.getBlockLength(), maxLength);
        length = metadata.getBlockLength();

        crc = metadata.getCrc();
        flags = toFlagByte(deallocated);

        Preconditions.checkArgument(metadata.getExpectedBlockVersion() >= 0, "invalid expected block version %s", metadata.getExpectedBlockVersion());
        // An absent expected version is stored as the -1 sentinel.
        expectedVersion = metadata.hasExpectedBlockVersion() ? metadata.getExpectedBlockVersion() : -1;
    }

    /**
     * Reads one 16-byte entry in the writeToBuffer layout from the buffer's current position; the
     * block number is not part of the entry and comes from the caller.
     */
    void loadFromBuffer(int blockNumber, ReusableBuffer buffer) {
        number = blockNumber;
        version = buffer.getLong();
        crc = buffer.getInt();
        storedChecksum = buffer.get();

        flags = buffer.get();
        deallocated = isDeallocatedFlag(flags);

        // The length is little-endian: bytes 0x2C and 0x01 give 0x2C | 0x01 << 8 = 300. Without
        // persistLength the two bytes are still consumed so the buffer advances a full entry, and
        // the length becomes 0.
        if (persistLength) {
            length = Byte.toUnsignedInt(buffer.get());
            length |= Byte.toUnsignedInt(buffer.get()) << 8;
        } else {
            buffer.get(); buffer.get();
            length = 0;
        }
    }

    void setNumber(int blockNumber) {
        number = blockNumber;
    }

    public int getNumber() {
        return number;
    }

    void setVersion(long version) {
        this.version = version;
    }

    public long getVersion() {
        return version;
    }

    public boolean hasOffset() {
        return offset != UNSET_INT;
    }

    public int getOffset() {
        assert hasOffset();
        return offset;
    }

    void setOffset(int offset) {
        this.offset = offset;
    }

    boolean hasExpectedBlockVersion() {
        return expectedVersion != UNSET_LONG;
    }

    long getExpectedBlockVersion() {
        assert hasExpectedBlockVersion();
        return expectedVersion;
    }

    void setExpectedBlockVersion(long expectedBlockVersion) {
        expectedVersion = expectedBlockVersion;
    }

    /**
     * Rejects a non-zero length for a padding block and any length outside 0..maxLength.
     */
    void setLength(int blockLength) {
        Preconditions.checkArgument(!isPadding() || blockLength == 0, "invalid length for padding block: " + blockLength);
        Preconditions.checkArgument(blockLength >= 0 && blockLength <= maxLength, "invalid block length: " + blockLength);
        length = blockLength;
    }

    /**
     * True only for an explicit positive length; getLength still reports maxLength for a
     * non-padding block when this is false.
     */
    public boolean hasLength() {
        return length > 0;
    }

    /**
     * Padding reports 0; otherwise a stored 0 means a full block, so with maxLength 4096 the
     * result is 4096.
     */
    public int getLength() {
        if (isPadding()) {
            return 0;
        }
        if (length == 0) {
            return maxLength; // a stored length of 0 means the maximum length
        }
        return length;
    }

    void setCrc2(int fileChecksum) {
        crc = fileChecksum;
    }

    int getCrc() {
        return crc;
    }

    boolean isValid() {
        // Evaluates as (version 0 and CRC 0) or ((length not persisted or in range) and stored
        // checksum equals recomputed), so a padding entry with zero CRC passes without a checksum
        // comparison.
        return (version == 0 && crc == 0) || ((!persistLength) || (length >= 0 && length <= maxLength)) && storedChecksum == computeChecksum();
    }

    boolean isPadding() {
        return version == 0;
    }

    boolean isDeallocated() {
        return deallocated;
    }

    /**
     * Flags are rewritten only on a change; toFlagByte yields 0 or 1, clearing any other bits that
     * were read from the buffer.
     */
    void setDeallocated2(boolean value) {
        if (deallocated != value) {
            deallocated = value;
            flags = toFlagByte(value);
        }
    }

    /**
     * Length is included only when persisted and goes through getLength, so a stored 0 is reported
     * as maxLength; the version is included only when includeVersion is set.
     */
    STORAGESERVICE.BlockMetadata toMetadata(boolean includeVersion) {
        STORAGESERVICE.BlockMetadata.Builder builder = STORAGESERVICE.BlockMetadata.newBuilder()
                .setCrc(crc)
                .setBlockNumber(number)
                .setPaddingBlock(isPadding())
                .setDeallocated(deallocated);

        if (hasOffset()) {
            builder.setBlockOffset(getOffset());
        }

        if (persistLength) {
            builder.setBlockLength(getLength());
        }

        if (includeVersion) {
            builder.setBlockVersion(version);
        }

        return builder.build();
    }

    /**
     * Writes the entry loadFromBuffer reads. length % maxLength turns a full-length block into 0,
     * for example 65536 % 65536 = 0, and a length that is not persisted is written as 0; the
     * checksum covers version, CRC, flags and the encoded length.
     */
    void writeToBuffer(ReusableBuffer buffer) {
        Preconditions.checkArgument(version > 0 || length == 0, "invalid block length for padding block: " + length);
        int encodedLength = 0;
        if (persistLength) {
            encodedLength = length % maxLength;
        }

        buffer.putLong(version);
        buffer.putInt(crc);
        buffer.put(BlockChecksum.checksum(version, crc, flags, encodedLength));
        buffer.put(flags);
        buffer.put((byte) (encodedLength & 0xFF));
        buffer.put((byte) ((encodedLength >> 8) & 0xFF));
    }

    int getPosition() {
        return startOf(number);
    }

    byte getStoredChecksum() {
        return storedChecksum;
    }

    byte getFlags() {
        return flags;
    }

    /**
     * Must encode the length exactly as writeToBuffer does, so the result equals a checksum that
     * writeToBuffer stored.
     */
    byte computeChecksum() {
        int encodedLength = 0;
        if (persistLength) {
            encodedLength = length % maxLength;
        }
        return BlockChecksum.checksum(version, crc, flags, encodedLength);
    }

    @Override
    public String toString() {
        // Prints the raw stored length, not the value getLength reports.
        return String.format("#: %d, v: %d, crc: %d, len: %d, deallocated: %s",
                number, version, crc, length, Boolean.toString(deallocated));
    }

    protected BlockState copy() {
        return new BlockState(this);
    }

    @Override
    protected Object clone() {
        // Delegates to copy instead of Object.clone.
        return copy();
    }

    private static byte toFlagByte(boolean deallocated) {
        // Bit 0 of the flag byte is the deallocation state, read back by isDeallocatedFlag.
        return deallocated ? (byte) 1 : 0; // first bit is deallocation state
    }

    private static boolean isDeallocatedFlag(byte flags) {
        return (flags & 0x1) == 1; // first bit is deallocation state
    }
}
