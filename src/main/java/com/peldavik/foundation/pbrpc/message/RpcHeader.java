package com.peldavik.foundation.pbrpc.message;

import com.peldavik.foundation.buffer.ReusableBufferOutputStream;

import java.nio.ByteBuffer;

/**
 * This class defines the RPC header offsets, sizes and flags of a RPC message. It
 * fits into 12 bytes.
 *
 * The header has the following layout, all fields big endian:
 *
 * [ Version (1 byte) ]
 * Indicates format version of header.
 *
 * [ Message header length (3 bytes) ]
 * Shows the size of the PB message header. We need it to decode the PB item.
 *
 * [ Message length (4 bytes) ]
 * Shows the size of the PB message.
 *
 * [ Message data length (4 bytes) ]
 * This is the length of the data section after the messages.
 *
 * The first 4 bytes can also be compared against known magic values to
 * detect HTTP, SSL or TLS clients.
 */
public class RpcHeader {

    public static final int TYPE_REQUEST = 0;

    public static final int TYPE_RESPONSE = 1;

    /*
     * Client magic values of other protocols.
     */
    // "GET "
    private static final int HTTP_GET_MAGIC = 1195725856;
    // "POST"
    private static final int HTTP_POST_MAGIC = 1347375956;
    // "PUT "
    private static final int HTTP_PUT_MAGIC = 1347769376;
    // Generic magic mask
    private static final int MAGIC_MASK = 0xFFFFFF00;

    // Bytes 0x16 03 00 00
    private static final int SSL_MAGIC = 0x16030000;
    // Bytes 0x16 03 01 00
    private static final int TLS_MAGIC = 0x16030100;


    public static final int HEADER_SIZE = 12;

    private final int magic;

    private final int version;

    private final int headerLength;

    private final int messageLength;

    private final int dataLength;

    public RpcHeader(final ByteBuffer buffer) {
        // The first word is kept whole so describeClient can match it against other protocols'
        // opening bytes.
        magic = buffer.getInt();
        // Get first byte
        version = magic >>> 24;
        // Cut of first byte
        headerLength = magic & 0x00FFFFFF;
        messageLength = buffer.getInt();
        dataLength = buffer.getInt();
    }

    public RpcHeader(final int headerLength, final int messageLength, final int dataLength) {
        // Locally built headers were never read from the wire, so -1 marks the magic as invalid.
        magic = -1; // Invalid
        this.version = 0;
        this.headerLength = headerLength;
        this.messageLength = messageLength;
        this.dataLength = dataLength;
    }

    public void encode(final ByteBuffer buffer) {
        // Only 24 bits are available for the header length, so a header must be under 16 MiB
        // (0xFFFFFF = 16777215 bytes).
        assert (headerLength & 0x00FFFFFF) == headerLength : headerLength;
        // Example: version 0 and header length 300 encode as the word 0x0000012C.
        buffer.putInt(version << 24 | headerLength & 0x00FFFFFF);
        buffer.putInt(messageLength);
        buffer.putInt(dataLength);
    }

    public void writeTo(final ReusableBufferOutputStream out) {
        ByteBuffer buf = ByteBuffer.allocate(HEADER_SIZE);
        encode(buf);
        out.write(buf.array());
    }

    public int getHeaderLength() {
        return headerLength;
    }

    public int getMessageLength() {
        return messageLength;
    }

    public int getDataLength() {
        return dataLength;
    }

    public int getVersion() {
        return version;
    }

    public int getMagic() {
        return magic;
    }

    public String describeClient() {
        if (magic == HTTP_GET_MAGIC || magic == HTTP_POST_MAGIC || magic == HTTP_PUT_MAGIC) {
            return "HTTP client";
        } else if ((magic & MAGIC_MASK) == SSL_MAGIC) {
            return "SSL client";
        } else if ((magic & MAGIC_MASK) == TLS_MAGIC) {
            return "TLS client";
        } else {
            return "unknown";
        }
    }

}
