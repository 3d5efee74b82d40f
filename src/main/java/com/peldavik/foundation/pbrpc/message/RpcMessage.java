/*
 * Holds an RPC header, an optional protobuf message and bulk data buffers, and converts them to
 * and from the wire frame. serialize writes the 12-byte RpcHeader, then each protobuf part
 * preceded by a checksum field, into one pooled buffer, and appends the data buffers as further
 * array entries. serializeWithoutChecksum builds the same layout without checksum fields. On
 * input, parseHeader and parseMessage verify a part's checksum field with verifyChecksum before
 * parsing the bytes after it.
 */
package com.peldavik.foundation.pbrpc.message;

import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.peldavik.bridge.NativeCrc;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.BufferPoolBackend;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Counter3;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.ProtoHelper;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.RPCHeader;
import com.peldavik.proto.RPC.RPCHeaderChecksum;
import com.peldavik.rpc.admission.RpcConfig;

import lombok.SneakyThrows;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * RPC message decoder and encoder for the RPC wire format.
 *
 * It contains a protobuf message and can be extended with bulk data. RPC
 * messages follow the following format (SerializedMsg: A serialized protobuf
 * message with checksum)
 * <code>
 *      +----------------------------------------------------------+
 *      | Version (1) + Header Len (3) | Message Len (4) | Data Len (4) |
 *      +----------------------------------------------------------+
 *      | SerializedMsg (header)                                   |
 *      +----------------------------------------------------------+
 *      | SerializedMsg (message)                                  |
 *      +----------------------------------------------------------+
 *      | Bulk data                                                |
 *      +----------------------------------------------------------+
 * </code>
 */
public class RpcMessage extends ExecutionContext {

    private static final Parser HEADER_PARSER;
    /**
     * Field number that verifyChecksum expects at the start of every checksummed part.
     */
    private static final int CHECKSUM_TAG = 666;
    /**
     * Space reserved before each part for the checksum field. Writer and reader both skip exactly
     * this many bytes.
     */
    public static final int CHECKSUM_SIZE = 6; // (1 byte tag + 1 byte length + 4 byte checksum + 0 byte data)
    /**
     * Read once when the class loads. serialize rejects any frame length above it.
     */
    private static int maxSize;
    protected final Message message;
    protected RPC.RPCHeader header;

    protected final int headerSize, messageSize, dataSize;
    protected final List dataBuffers;

    static {
        HEADER_PARSER = RPC.RPCHeader.parser();
        maxSize = RpcConfig.MAX_MESSAGE_SIZE.get();
    }

    private static final Counter3 checksumErrorMetric;

    static {
        checksumErrorMetric = new Counter3("/rpc_server/rpc_checksum_error",
                                           Metrics.MetricDescription.Unit.NO_UNIT,
                                           "RPC checksum errors detected by server");
    }

    /**
     * Sizes are computed once here and reused by both serializers. A null message counts as size
     * 0.
     */
    public RpcMessage(final RPC.RPCHeader header, final Message message, final List dataBuffers) {
        this.header = header;
        this.message = message;
        this.dataBuffers = dataBuffers;
        headerSize = header.getSerializedSize();
        messageSize = message != null ? message.getSerializedSize() : 0;
        int l = 0;
        if (dataBuffers != null) {
            for (Object dataBuffer : dataBuffers) {
                ReusableBuffer rb = (ReusableBuffer) dataBuffer;
                // Counts limit rather than remaining, since serialize resets each data buffer to
                // position 0 and sends it up to its limit. For example, limits 100 and 28 give
                // dataSize 128.
                l += rb.limit();
            }
        }
        dataSize = l;

        assert headerSize > 0;
        assert messageSize >= 0;
        assert dataSize >= 0;

    }

    @Override
    protected String getName() {
        return "PbRpcMessage";
    }

    protected void freeData() {
        // Returns the data buffers to the pool.
        BufferPool.free(dataBuffers);
    }

    /**
     * Lets the IOExceptions thrown below propagate without a throws clause.
     */
    @SneakyThrows
    public ReusableBuffer[] serialize(final BufferPoolBackend pool) {
        // Frame lengths include the checksum prefix, and an empty message gets length 0 with no
        // prefix. For example, headerSize 20, messageSize 50 and data 128 give lengths 26, 56 and
        // 128.
        RpcHeader rpcHeader = new RpcHeader(headerSize + CHECKSUM_SIZE,
                                            messageSize > 0 ? messageSize + CHECKSUM_SIZE : 0,
                                            dataSize);

        // Each length is compared with maxSize, logged, and refused with an IOException.
        if (rpcHeader.getHeaderLength() > maxSize) {
            Logging.logMessage(Logging.LEVEL_ERROR, this, "Refusing to serialize too-large RPC header (%d bytes)", rpcHeader.getHeaderLength());
            throw new IOException("Too-large RPC header (" + rpcHeader.getHeaderLength() + " bytes)");
        }
        if (rpcHeader.getMessageLength() > maxSize) {
            Logging.logMessage(Logging.LEVEL_ERROR, this, "Refusing to serialize too-large RPC message (%d bytes)", rpcHeader.getMessageLength());
            throw new IOException("Too-large RPC message (" + rpcHeader.getMessageLength() + " bytes)");
        }
        if (rpcHeader.getDataLength() > maxSize) {
            Logging.logMessage(Logging.LEVEL_ERROR, this, "Refusing to serialize too-large RPC data (%d bytes)", rpcHeader.getDataLength());
            throw new IOException("Too-large RPC data (" + rpcHeader.getDataLength() + " bytes)");
        }

        ReusableBuffer b;
        if (pool == null) {
            // Sized for the frame header plus both parts but not the data; the example above needs
            // 12 + 26 + 56 = 94 bytes. The other branch draws the same size from the given
            // backend.
            b = BufferPool.allocate(RpcHeader.HEADER_SIZE + headerSize + CHECKSUM_SIZE + (messageSize > 0 ? messageSize + CHECKSUM_SIZE : 0));
        } else {
            b = BufferPool.allocateFromPool(RpcHeader.HEADER_SIZE + headerSize + CHECKSUM_SIZE + (messageSize > 0 ? messageSize + CHECKSUM_SIZE : 0), pool);
        }
        ByteBuffer buf = b.getBuffer(); // Position is 0!
        rpcHeader.encode(buf);
        try {
            writeMessagePart(header, headerSize, buf);
            if (messageSize > 0) {
                writeMessagePart(message, messageSize, buf);
            }
        } catch (IOException e) {
            // Frees the buffer before rethrowing, so a failed write does not keep it out of the
            // pool.
            BufferPool.free(b);
            throw e;
        }
        // Sets the limit to the written end and the position to 0, ready for sending.
        b.flip();

        ReusableBuffer[] bb;
        // The returned array holds the same data buffer references after the frame buffer, with
        // positions reset so each is sent whole.
        if (dataSize > 0) {
            bb = new ReusableBuffer[dataBuffers.size() + 1];
            bb[0] = b;
            int i = 1;
            for (Object dataBuffer : dataBuffers) {
                ReusableBuffer rb = (ReusableBuffer) dataBuffer;
                rb.position(0);
                bb[i++] = rb;
            }
        } else {
            bb = new ReusableBuffer[]{b};
        }
        return bb;
    }

    /**
     * buf needs room for the serialized size plus CHECKSUM_SIZE bytes from its position.
     */
    public static void writeWithChecksum(final Message message, final ByteBuffer buf) throws IOException {
        writeMessagePart(message, message.getSerializedSize(), buf);
    }

    private static void writeMessagePart(final Message message, final int size, final ByteBuffer buf) throws IOException {
        // Leaves a CHECKSUM_SIZE gap, writes the message after it, computes CRC32C over exactly
        // size bytes of that encoding, and then fills the gap with the checksum message. The
        // message must be written first because the checksum covers its encoded bytes.
        int messagePos = buf.position();
        // Reserve space for checksum
        buf.position(messagePos + RpcMessage.CHECKSUM_SIZE);
        message.writeTo(CodedOutputStream.newInstance(buf));

        // Calculate checksum
        buf.position(messagePos + RpcMessage.CHECKSUM_SIZE);
        int origLimit = buf.limit();
        // The narrowed limit keeps the CRC to this part's message bytes only.
        buf.limit(buf.position() + size);
        int messageChecksum = NativeCrc.crc32c(buf);
        buf.limit(origLimit);

        // Fill in checksum
        RPC.RPCHeaderChecksum checksumMessage = RPC.RPCHeaderChecksum.newBuilder()
            .setCrcIscsi(messageChecksum)
            .build();
        // The checksum field is written back into the reserved gap. The final position comes from
        // CHECKSUM_SIZE, so that field has to take exactly those bytes.
        buf.position(messagePos);
        checksumMessage.writeTo(CodedOutputStream.newInstance(buf));
        // Moves to the end of this part so the next part follows directly.
        buf.position(messagePos + RpcMessage.CHECKSUM_SIZE + size);
    }

    @SneakyThrows
    public ReusableBuffer[] serializeWithoutChecksum() {
        RpcHeader rpcHeader = new RpcHeader(headerSize,
                                            messageSize,
                                            dataSize);

        ReusableBuffer b;
        // No checksum prefixes, so frame lengths equal the raw serialized sizes.
        b = BufferPool.allocate(RpcHeader.HEADER_SIZE + headerSize + messageSize);
        ByteBuffer buf = b.getBuffer(); // Position is 0!
        rpcHeader.encode(buf);

        // Each write is followed by an explicit position set to the computed end of that part.
        b.position(RpcHeader.HEADER_SIZE);
        header.writeTo(CodedOutputStream.newInstance(buf));
        b.position(RpcHeader.HEADER_SIZE + headerSize);
        if (messageSize > 0) {
            message.writeTo(CodedOutputStream.newInstance(buf));
            b.position(RpcHeader.HEADER_SIZE + headerSize + messageSize);
        }
        b.flip();

        ReusableBuffer[] bb;
        if (dataSize > 0) {
            bb = new ReusableBuffer[dataBuffers.size() + 1];
            bb[0] = b;
            int i = 1;
            for (Object dataBuffer : dataBuffers) {
                ReusableBuffer rb = (ReusableBuffer) dataBuffer;
                rb.position(0);
                bb[i++] = rb;
            }
        } else {
            bb = new ReusableBuffer[]{b};
        }
        return bb;
    }

    @SneakyThrows(IOException.class)
    public static RPC.RPCHeader parseHeader(final ByteBuffer buf) throws ErrorResponseException {
        // buf must sit at the start of the header part with its limit at the part's end. The same
        // stream is passed on, so parsing starts after the checksum field verifyChecksum consumed.
        CodedInputStream codedIn = CodedInputStream.newInstance(buf);
        verifyChecksum(buf, codedIn);
        return (RPC.RPCHeader)HEADER_PARSER.parseFrom(codedIn);
    }

    /**
     * Parse a message of a given type from a buffer.
     *
     * @param buf  With position set to start of the message part
     * @param type Type to parse to
     * @return Parsed message of the specified type, or type if buf has no remaining bytes
     * @throws ErrorResponseException If the message cannot be parsed as the specified type.
     */
    public static Message parseMessage(final ByteBuffer buf, final Message type) throws ErrorResponseException {
        // An empty part means serialize wrote no message, so the supplied default instance is
        // returned.
        if (!buf.hasRemaining()) {
            // No data left, we can return the default value
            return type;
        }
        CodedInputStream codedIn = CodedInputStream.newInstance(buf);
        verifyChecksum(buf, codedIn);
        try {
            return type.getParserForType().parseFrom(codedIn);
        } catch (IOException ex) {
            // Parse failures surface as ErrorResponseException.
            throw new ErrorResponseException(ex);
        }
    }

    @SneakyThrows
    private static void verifyChecksum(final ByteBuffer buf, final CodedInputStream codedIn) {
        // Every failure path increments checksumErrorMetric and throws RPC_CHECKSUM_ERROR. The
        // part must hold at least CHECKSUM_SIZE bytes, begin with the checksum tag, and carry a
        // stored value equal to the CRC32C of the rest.
        int messageStart = buf.position();
        if (buf.limit() - messageStart < CHECKSUM_SIZE) {
            checksumErrorMetric.increment();
            throw new ErrorResponseException(RPC.ErrorType.RPC_CHECKSUM_ERROR,
                                             "RPC message part is too short (no checksum)");
        }
        try {
            // Validate checksum.
            if (!ProtoHelper.skipToTag(RpcMessage.CHECKSUM_TAG, codedIn)) {
                checksumErrorMetric.increment();
                throw new ErrorResponseException(RPC.ErrorType.RPC_CHECKSUM_ERROR,
                                                 "RPC message part does not start with checksum field tag");
            }
            int messageChecksum = codedIn.readFixed32();
            // The CRC runs from just after the prefix to buf's limit, so the caller's limit must
            // mark the end of this part, matching the size bytes covered by writeMessagePart.
            buf.position(messageStart + RpcMessage.CHECKSUM_SIZE);
            int calcedChecksum = NativeCrc.crc32c(buf);
            if (calcedChecksum != messageChecksum) {
                checksumErrorMetric.increment();
                throw new ErrorResponseException(RPC.ErrorType.RPC_CHECKSUM_ERROR,
                                                 "RPC message part is corrupt (checksum mismatch)");
            }
        } catch (IOException e) {
            // A read failure inside the checksum field is reported as unreadable rather than
            // corrupt.
            checksumErrorMetric.increment();
            throw new ErrorResponseException(RPC.ErrorType.RPC_CHECKSUM_ERROR,
                                             "RPC message part has unreadable checksum field");
        }
    }

    public RPC.RPCHeader getRpcHeader() {
        return header;
    }

    public Message getMessage() {
        return message;
    }

    public int getDataSize() {
        return dataSize;
    }

}
