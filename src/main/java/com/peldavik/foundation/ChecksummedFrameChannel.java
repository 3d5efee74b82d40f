/*
 * Reads and writes length-prefixed, checksummed frames at caller-given offsets in a seekable
 * channel. Frames can be walked forward from a frame start or backward from the end of a stop
 * mark. readBlock, readBlockInto and locateBlock decode the 8-byte header with readHeader, jump
 * ahead to compare the trailing length through verifyFooter, return to the payload and check it
 * with the configured ChecksumStrategy through verifyChecksum. Writes go through writeFrame, which
 * lays out header, payload buffers and trailing length in one pass. The channel position is shared
 * state that every method moves, so callers may rely on it only where a method sets it at the end.
 */
package com.peldavik.foundation;

import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SeekableByteChannel;
import java.util.zip.CRC32;

/**
 * Frame format:
 * frameSize: 32 bit signed int (little endian)
 * checksum:  32 bit signed int (little endian)
 * data:      'frameSize' bytes
 * frameSize: 32 bit signed int (little endian), the stop mark
 *
 * The length is written twice, since we need to identify the frame in both directions.
 */
public class ChecksummedFrameChannel implements Closeable {
    /**
     * These strategy instances are shared, and the one-argument constructor uses defaultChecksum.
     */
    public static final ChecksumStrategy defaultChecksum = new DefaultChecksum();
    public static final ChecksumStrategy alternateChecksum = new AlternateChecksum();

    /**
     * There are 8 bytes before the payload and 4 after, so n payload bytes occupy n + 12 bytes in
     * the channel. For example, 100 bytes of data need 112.
     */
    public static final int headerSize = Integer.BYTES + Integer.BYTES; // data length + checksum
    public static final int footerSize = Integer.BYTES; // data length

    private final SeekableByteChannel channel;
    private final ChecksumStrategy checksum;

    public ChecksummedFrameChannel(SeekableByteChannel channel) {
        this.channel = channel;
        this.checksum = defaultChecksum;
    }

    public ChecksummedFrameChannel(SeekableByteChannel channel,
            ChecksumStrategy checksum) {
        this.channel = channel;
        this.checksum = checksum;
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }

    /** Minimum frame size if the frame contains no payload (zero length). */
    public static long getMinFrameSize() {
        return headerSize + footerSize;
    }

    /**
     * Reads the frame at offset and returns buffer.array() of a pooled buffer only after the stop
     * mark and checksum match. The channel is left just past the stop mark.
     */
    public byte[] readBlock(int offset) throws IOException {
        channel.position(offset);

        FrameHeader header = readHeader();

        long pos = channel.position();
        // The code jumps over the payload to the stop mark and compares it with the header length,
        // then restores pos to read the payload. A mismatch fails before any buffer is allocated.
        channel.position(offset + headerSize + header.dataLength);
        verifyFooter(header.dataLength);
        channel.position(pos);

        ReusableBuffer buffer = BufferPool.allocate(header.dataLength);

        try {
            // One read call must deliver all dataLength bytes. A short read, such as at the end of
            // the channel, is reported as a premature end.
            int readBytes = channel.read(buffer.getBuffer());

            if (readBytes != header.dataLength) {
                throw new FrameFormatException("Premature EOF while reading data block");
            }

            // This skips the stop mark that was already checked, so the channel ends right after
            // the frame.
            channel.position(channel.position() + Integer.BYTES);

            buffer.position(0);

            verifyChecksum(buffer.getBuffer(), header.checksum);

            return buffer.array();
        } finally {
            BufferPool.free(buffer);
        }
    }

    /**
     * Reads the payload into buffer from its current position instead of allocating. Afterwards
     * the buffer's position is just past the copied bytes.
     */
    public void readBlockInto(ReusableBuffer buffer, int offset) throws IOException {
        int initialPos = buffer.position();

        channel.position(offset);

        FrameHeader header = readHeader();

        long pos = channel.position();
        channel.position(offset + headerSize + header.dataLength);
        verifyFooter(header.dataLength);
        channel.position(pos);

        // A duplicate has its own position and limit, so the limit can be narrowed without
        // touching buffer. For example, position 10 with 20 data bytes gives limit 30, or the
        // buffer's limit if that is smaller, in which case the read falls short and fails below.
        ByteBuffer data = buffer.getBuffer().duplicate();
        data.limit((int) Math.min(data.limit(), (long) initialPos + header.dataLength));
        int readBytes = channel.read(data);

        if (readBytes != header.dataLength) {
            throw new IOException("Premature EOF while reading data block");
        }

        channel.position(channel.position() + Integer.BYTES);

        int posBeforeCheckChecksum = data.position();
        // The checksum runs from initialPos over the bytes just read. The buffer's position is
        // then moved to their end.
        data.position(initialPos);

        verifyChecksum(data, header.checksum);

        buffer.position(posBeforeCheckChecksum);
    }

    /**
     * offset is the end of a frame. The payload is read into buffer, and the channel is left at
     * the frame start, so the previous frame can be read next.
     */
    public void readBlockByStopMark(ReusableBuffer buffer, int offset) throws IOException {
        // offset has to point behind stop mark
        if (offset < headerSize) {
            throw new IOException("Invalid offset for stop mark: " + offset);
        }

        // read backwards (jump at least headerSize before offset, if 'data length' is factored in)
        channel.position(offset - footerSize);
        int dataLength = readFooter();

        // The frame start is derived from the stop mark. For example, offset 112 with dataLength
        // 100 gives 112 - 8 - 4 - 100 = 0.
        int start = offset - headerSize - footerSize - dataLength;

        // start below zero means the length claims more bytes than precede offset. The upper bound
        // holds exactly when dataLength is negative.
        if (start < 0 || start > offset - headerSize - footerSize) {
            throw new IOException("Invalid trailing record length while reading data block: " + dataLength);
        }

        readBlockInto(buffer, start);

        channel.position(start);
    }

    /**
     * Warning, this is not atomic.
     * The return value is the number of bytes written.
     */
    public int writeBytes(int offset, byte[] data, int expectedLength) {
        // data is copied into a pooled buffer and flipped, so remaining() equals data.length. The
        // buffer returns to the pool even if the write throws.
        ReusableBuffer buffer = BufferPool.allocate(data.length);

        try {
            buffer.put(data);
            buffer.flip();

            return writeBuffer(offset, buffer, expectedLength, null);
        } finally {
            BufferPool.free(buffer);
        }
    }

    /**
     * Writes the remaining content of the buffer as one frame to the channel and returns the
     * amount of data written.
     *
     * Warning, this is not atomic.
     * Throws IllegalArgumentException if the frame does not fit into the expected length.
     */
    public int writeBuffer(int offset, ReusableBuffer buffer, int expectedLength, CRC32 crc) {
        // Only the bytes between the buffer's position and limit are framed.
        return writeFrame(offset, buffer.remaining(), expectedLength, crc, buffer);
    }

    /**
     * Writes a number of buffers as one frame to channel and returns the amount of data written.
     *
     * Warning, this is not atomic.
     * Throws IllegalArgumentException if the frame does not fit into the expected length.
     */
    public int writeFrame(int offset, int dataLen, int expectedLength, CRC32 crc,
            ReusableBuffer... buffers) {
        // dataLen is written as given into both header and stop mark and is not recomputed. It
        // must equal the remaining bytes across all buffers, or readers will see a mismatch.
        assert buffers != null;

        // For example, dataLen 100 with expectedLength 111 is rejected, because the frame needs
        // 112 bytes.
        if (dataLen + headerSize + footerSize > expectedLength) {
            throw new IllegalArgumentException(
                    "Data (" + dataLen + ") + Frame larger than expected length: "
                            + expectedLength);
        }

        // The checksum over all buffers is computed before anything reaches the channel.
        ReusableBuffer header = buildHeader(dataLen, buffers);

        try {
            channel.position(offset);

            int written = 0;
            // The optional crc accumulates bytes in write order: header, payload, then stop mark.
            // Duplicates keep the update from draining buffers that are still to be written.
            if (crc != null) {
                crc.update(header.getBuffer().duplicate());
            }
            written += channel.write(header.getBuffer());

            if (crc != null) {
                for (ReusableBuffer buffer : buffers) {
                    crc.update(buffer.getBuffer().duplicate());
                }
            }

            for (ReusableBuffer buffer : buffers) {
                // Duplicates leave the callers' buffer positions unchanged, so the same buffers
                // can be used again after the write.
                written += channel.write(buffer.getBuffer().duplicate());
            }

            // The header buffer is rewound and refilled with dataLen to serve as the stop mark,
            // and flip limits the next write to those 4 bytes.
            header.position(0);
            header.putInt(dataLen);
            header.flip();

            if (crc != null) {
                crc.update(header.getBuffer().duplicate());
            }
            written += channel.write(header.getBuffer());

            // This is the sum of what each channel write reported. A complete write gives dataLen
            // + headerSize + footerSize.
            return written;
        } catch (IOException e) {
            throw sneakyThrow(e);
        } finally {
            BufferPool.free(header);
        }
    }

    /**
     * Reads the frame length from the given position.
     *
     * @param offset position of the frame
     * @return The frame length, or -1 on error.
     * @throws IOException on communication error.
     */
    public int readFrameLength(int offset) throws IOException {
        // Peeks at the length field without moving the channel: the position is restored to offset
        // right after the read, whether it succeeded or not.
        ReusableBuffer frameSizeHeader = BufferPool.allocate(Integer.BYTES);

        try {
            ByteBuffer frameSizeBuffer = frameSizeHeader.getBuffer();
            frameSizeBuffer.order(ByteOrder.LITTLE_ENDIAN);

            channel.position(offset);

            // will always read 4 bytes or fail (and return something != 4)
            int read = channel.read(frameSizeBuffer);
            channel.position(offset);

            if (read != Integer.BYTES) {
                return -1;
            }

            frameSizeBuffer.flip();

            int dataLen = frameSizeBuffer.getInt();

            // A negative length is treated like a short read, so the caller gets -1 for either
            // kind of unusable frame start.
            if (dataLen < 0) {
                return -1;
            }

            return dataLen;
        } finally {
            BufferPool.free(frameSizeHeader);
        }
    }

    /**
     * Validates the frame at offset and returns the range of its payload. For example, offset 0
     * with 100 data bytes gives [8..108]. The channel ends back at offset.
     */
    public ByteRange locateBlock(int offset) throws IOException {
        channel.position(offset);

        FrameHeader header = readHeader();
        long pos = channel.position();

        // This check runs before the jump to the stop mark, so a length that runs past the channel
        // end fails here.
        if (channel.size() - channel.position() < header.dataLength) {
            throw new IOException("Truncated data frame header");
        }

        channel.position(offset + headerSize + header.dataLength);
        verifyFooter(header.dataLength);
        channel.position(pos);

        ByteBuffer data;
        ReusableBuffer reusableBuffer = null;
        try {
            // For a ByteBufferSource, the payload is checksummed through a duplicate of its
            // exposed buffer, limited to the end of the data, instead of being copied into a
            // pooled buffer.
            if (channel instanceof ByteBufferSource) {
                data = ((ByteBufferSource) channel).getBuffer().duplicate();
                data.limit((int) pos + header.dataLength);
            } else {
                reusableBuffer = BufferPool.allocate(header.dataLength);
                data = reusableBuffer.getBuffer();
                int readBytes = channel.read(data);

                if (readBytes != header.dataLength) {
                    throw new IOException(
                            "Premature EOF while reading data block. Expected " + header
                            + " bytes, but got " + readBytes);
                }

                data.flip();
            }
            // The position is reset before the checksum check, so the channel is at offset whether
            // the check passes or throws.
            channel.position(offset);
            verifyChecksum(data, header.checksum);

            return new ByteRange(offset + headerSize, offset + headerSize + header.dataLength);
        } finally {
            BufferPool.free(reusableBuffer);
        }
    }

    /**
     * Locates a frame from the end of its stop mark, checks the header length and checksum, and
     * returns the payload range. The channel is left at offset.
     */
    public ByteRange locateBlockByStopMark(int offset) throws IOException {
        // offset has to point behind stop mark
        if (offset < headerSize) {
            throw new IOException("Invalid offset for stop mark: " + offset);
        }

        // read backwards (jump at least headerSize before offset, if 'data length' is factored in)
        channel.position(offset - footerSize);
        int dataLength = readFooter();

        int start = offset - headerSize - footerSize - dataLength;

        if (start < 0 || start > offset - headerSize - footerSize) {
            throw new IOException("Invalid record length while reading data block: " + dataLength);
        }

        channel.position(start);

        // The header length is compared with the stop mark, so a value that merely reads as a
        // plausible length is rejected.
        FrameHeader header = readHeader();

        if (header.dataLength != dataLength) {
            throw new FrameFormatException(
                    "Length mismatch between header (" + header.dataLength + ")  and stop mark ("
                            + dataLength + ").");
        }

        int blockStart = (int) channel.position();

        ByteBuffer data;
        ReusableBuffer reusableBuffer = null;
        try {
            if (channel instanceof ByteBufferSource) {
                data = ((ByteBufferSource) channel).getBuffer().duplicate();
                data.limit(blockStart + header.dataLength);
            } else {
                reusableBuffer = BufferPool.allocate(header.dataLength);
                data = reusableBuffer.getBuffer();
                int readBytes = channel.read(data);

                if (readBytes != header.dataLength) {
                    throw new IOException(
                            "Premature EOF while reading data block. Expected " + header
                            + " bytes, but got " + readBytes);
                }

                data.flip();
            }
            channel.position(offset);
            verifyChecksum(data, header.checksum);

            // For example, offset 112 and dataLength 100 give [8..108], the same range that
            // locateBlock returns for offset 0.
            return new ByteRange(offset - footerSize - dataLength, offset - footerSize);
        } finally {
            BufferPool.free(reusableBuffer);
        }
    }

    /**
     * Decodes length and checksum at the current position, either straight from a
     * ByteBufferSource's buffer or through a pooled 8-byte buffer. In both cases 8 bytes are
     * consumed and a negative length is rejected.
     */
    protected FrameHeader readHeader() throws IOException {
        if (channel instanceof ByteBufferSource) {
            ByteBuffer buffer = ((ByteBufferSource) channel).getBuffer();
            // The byte order of the shared buffer is switched to little-endian for the two reads
            // and then set back.
            ByteOrder oldOrder = buffer.order();
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            if (buffer.remaining() < headerSize) {
                throw new FrameFormatException("Truncated frame header at " + buffer.position() +
                        " remaining " + buffer.remaining());
            }
            int position = buffer.getInt();
            int checksum = buffer.getInt();
            buffer.order(oldOrder);
            if (position < 0) {
                throw new FrameFormatException("Corrupted frame header: illegal data length (< 0)");
            }
            return new FrameHeader(position, checksum);
        }

        ReusableBuffer buffer = BufferPool.allocate(headerSize);

        try {
            ByteBuffer recordDataBuffer = buffer.getBuffer();
            recordDataBuffer.order(ByteOrder.LITTLE_ENDIAN);

            int read = channel.read(recordDataBuffer);

            // A channel read may return fewer bytes, or -1 at the end. Anything short of 8 counts
            // as a truncated header.
            if (read != recordDataBuffer.capacity()) {
                throw new FrameFormatException(
                        "Truncated data frame header at position " + channel.position()
                        + ", size " + channel.size());
            }

            recordDataBuffer.flip();

            int position = recordDataBuffer.getInt();
            int checksum = recordDataBuffer.getInt();

            if (position < 0) {
                throw new FrameFormatException("Corrupted frame header: illegal data length (< 0)");
            }

            return new FrameHeader(position, checksum);
        } finally {
            BufferPool.free(buffer);
        }
    }

    /**
     * Reads the stop mark at the current position, so callers must place the channel right after
     * the payload first.
     */
    protected void verifyFooter(int dataLength) throws IOException {
        int blockStop = readFooter();
        if (blockStop != dataLength) {
            throw new FrameFormatException("Length mismatch between header and stop mark.");
        }
    }

    /**
     * Reads one little-endian int by the same two paths as readHeader. Negative values pass
     * through, and callers compare or bound them.
     */
    protected int readFooter() throws IOException {
        if (channel instanceof ByteBufferSource) {
            ByteBuffer buffer = ((ByteBufferSource) channel).getBuffer();
            ByteOrder oldOrder = buffer.order();
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            if (buffer.remaining() < footerSize) {
                throw new FrameFormatException("Truncated frame footer at " + buffer.position() +
                        " remaining " + buffer.remaining());
            }
            int result = buffer.getInt();
            buffer.order(oldOrder);
            return result;
        }

        ReusableBuffer buffer = BufferPool.allocate(footerSize);

        try {
            ByteBuffer blockLengthBuffer = buffer.getBuffer();
            blockLengthBuffer.order(ByteOrder.LITTLE_ENDIAN);

            int read = channel.read(blockLengthBuffer);
            if (read != blockLengthBuffer.capacity()) {
                throw new FrameFormatException(
                        "Cannot read stop mark. Expected " + blockLengthBuffer + " bytes, but got "
                        + read + " (pos " + channel.position() + " size " + channel.size() + ")");
            }

            blockLengthBuffer.flip();

            return blockLengthBuffer.getInt();
        } finally {
            BufferPool.free(buffer);
        }
    }

    protected void verifyChecksum(ByteBuffer blockData, int expectedChecksum)
            throws ChecksumMismatchException {
        // The strategy may move the buffer's position while computing, so the position is saved
        // and restored for the caller.
        int prevPos = blockData.position();
        int checksum = this.checksum.compute(blockData);
        blockData.position(prevPos);

        if (checksum != expectedChecksum) {
            throw new ChecksumMismatchException(
                    "CRC mismatch: expected=" + expectedChecksum + ", actual=" + checksum);
        }
    }

    /**
     * The checksum covers all buffers together. The header is flipped so it is ready to be
     * written.
     */
    private ReusableBuffer buildHeader(int dataLen, ReusableBuffer... buffers) {
        ReusableBuffer header = BufferPool.allocate(headerSize);
        ByteBuffer headerBuffer = header.getBuffer();

        int checksumValue = checksum.compute(buffers);

        // header = [dataLength (int)] [checksum (int)]
        headerBuffer.order(ByteOrder.LITTLE_ENDIAN);
        headerBuffer.putInt(dataLen);
        headerBuffer.putInt(checksumValue);
        headerBuffer.flip();

        return header;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
