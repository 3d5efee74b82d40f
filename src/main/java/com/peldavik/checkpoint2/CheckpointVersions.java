package com.peldavik.checkpoint2;

import com.peldavik.proto.DBDATAMODEL;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.proto.DBDATAMODEL.CheckpointFileHeader;
import com.peldavik.proto.DBDATAMODEL.Checksum;
import com.peldavik.proto.DBDATAMODEL.Checksum.Type;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SeekableByteChannel;
import java.util.zip.CRC32;

/**
 * Encapsulates the logic of dealing with different checkpoint versions.
 */
public class CheckpointVersions {
    /**
     * Four on every JVM, since Integer.SIZE is 32 bits and Byte.SIZE is 8.
     */
    public static final int INT_BYTES = Integer.SIZE / Byte.SIZE;

    private final DBDATAMODEL.CheckpointHeader.Version version;
    private final int headerSize;

    // Running checksum of all the data bytes written.
    // null indicates no checksum.
    private final CRC32 checksum;

    /**
     * The INITIAL_WITH_HEADER version reserves no space, so its data starts at offset 0.
     */
    public static int headerSizeOf(DBDATAMODEL.CheckpointHeader.Version version) {
        switch (version) {
            case INITIAL_WITH_HEADER:
                return 0;
            case CHECKPOINT_FILE_CRC:
            // Both CRC versions reserve 32 bytes for the header.
            case CHECKPOINT_FILE_CRC_RECORD_ISCSI:
                return 32;
            default:
                throw new UnsupportedOperationException(
                        "Unknown checkpoint version: " + version);
        }
    }

    CheckpointVersions(DBDATAMODEL.CheckpointHeader.Version version) {
        this.version = version;
        headerSize = headerSizeOf(version);
        switch (version) {
            case INITIAL_WITH_HEADER:
                checksum = null;
                break;
            case CHECKPOINT_FILE_CRC:
            case CHECKPOINT_FILE_CRC_RECORD_ISCSI:
                checksum = new CRC32();
                break;
            default:
                throw new UnsupportedOperationException(
                        "Unknown checkpoint version: " + version);
        }
    }

    /**
     * How much data to reserve for the checkpoint header.
     */
    int getHeaderSize() {
        return headerSize;
    }

    /** The running checksum of the data bytes, for data written to the channel directly; or null. */
    CRC32 getChecksum() {
        return checksum;
    }

    /**
     * Append the given ByteBuffer to the channel and compute its checksum, if applicable.
     */
    int appendData(SeekableByteChannel channel, ByteBuffer buffer) throws IOException {
        // Never write into the area reserved for the header.
        channel.position(Math.max(headerSize, channel.size()));

        // Kept so the checksum can be computed over exactly the bytes just handed to the channel.
        int startPos = buffer.position();

        // Write to the checkpoint
        int writtenBytes = channel.write(buffer);

        if (checksum != null) {
            // The write advanced the buffer, so it is rewound to feed the same bytes to the CRC.
            // The buffer is again consumed afterwards.
            buffer.position(startPos);
            checksum.update(buffer);
        }
        return writtenBytes;
    }

    /**
     * Call after all data is appended, because the header embeds the checksum of everything
     * written so far.
     */
    void writeHeaderIfNeeded(SeekableByteChannel channel) throws IOException {
        switch (version) {
            case INITIAL_WITH_HEADER:
                // Nothing to do
                break;
            case CHECKPOINT_FILE_CRC:
            case CHECKPOINT_FILE_CRC_RECORD_ISCSI:
                writeHeader(channel);
                break;
            default:
                throw new UnsupportedOperationException(
                        "Unknown checkpoint version: " + version);
        }
    }

    /**
     * Writes the header at offset 0, even though data is otherwise appended.
     */
    private void writeHeader(SeekableByteChannel channel) throws IOException {
        ReusableBuffer buffer = BufferPool.allocate(headerSize);
        try {
            ByteBuffer byteBuffer = buffer.getBuffer();

            // Resets and flips `byteBuffer`.
            encodeHeader(version, byteBuffer, checksum);

            // The position is moved back to 0 here, so a later appendData must seek past the
            // header on its own, as it does.
            channel.position(0);

            // Expect all data to be written.
            int writtenBytes = channel.write(byteBuffer);
            // A short write would leave a partial header followed by stale bytes, so it is treated
            // as an error.
            if (writtenBytes < byteBuffer.limit()) {
                throw new IOException(
                        "Failed to write header: Wrote only " + writtenBytes + " bytes, expected " +
                        "at least " + byteBuffer.limit() + ".");
            }
            // The header must not spill into the data bytes.
            assert writtenBytes <= headerSize : "Overwrote data bytes: " + writtenBytes;
        } finally {
            BufferPool.free(buffer);
        }
    }

    private static void encodeHeader(
        DBDATAMODEL.CheckpointHeader.Version version, ByteBuffer buffer, CRC32 checksum)
    {
        DBDATAMODEL.CheckpointFileHeader header = DBDATAMODEL.CheckpointFileHeader.newBuilder()
                .setVersion(DBDATAMODEL.CheckpointFileHeader.Version.INITIAL)
                .setChecksum(DBDATAMODEL.Checksum.newBuilder()
                        .setType(DBDATAMODEL.Checksum.Type.CRC32)
                        .setValue32Bit((int) checksum.getValue()))
                .build();
        // Layout is a 4-byte length, then the serialized header. The reserved 32 bytes leave at
        // most 28 bytes for the header message.
        int size = header.getSerializedSize();

        // The size is encoded as little-endian.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.position(0);
        buffer.putInt(size);

        buffer.put(header.toByteArray());
        // After the flip, the limit is 4 + size, not headerSize, so only the encoded bytes get
        // written.
        buffer.flip();
    }

    /**
     * Public method to compute the encoded header of CRC32-based checkpoints for the given data.
     */
    public static byte[] computeHeaderChecksum(
            DBDATAMODEL.CheckpointHeader.Version version, byte[]... bytes) {
        if (version != DBDATAMODEL.CheckpointHeader.Version.CHECKPOINT_FILE_CRC
                && version != DBDATAMODEL.CheckpointHeader.Version.CHECKPOINT_FILE_CRC_RECORD_ISCSI) {
            // Versions without a CRC have no header, so an empty array is returned.
            return new byte[0];
        }
        CRC32 crc32 = new CRC32();
        for (byte[] bs : bytes) {
            crc32.update(bs);
        }
        // Bytes past the encoded header stay zero, so the array always has the reserved length.
        // That is 32 bytes for the CRC versions.
        ByteBuffer wrap = ByteBuffer.allocate(headerSizeOf(version));
        encodeHeader(version, wrap, crc32);
        return wrap.array();
    }
}
