/*
 * Holds a cursor made of two longs plus optional trailing bytes and converts it to and from a
 * protobuf ByteString. The constructor parses the wire form and toByteString writes it back, both
 * in ByteBuffer's default big-endian order. A cursor whose longs are both zero and which has no
 * payload maps to ByteString.EMPTY in both directions.
 */
package com.peldavik.maintenance;

import com.google.protobuf.ByteString;

import java.nio.ByteBuffer;

// Serialized as: first long, optional second long, optional trailing payload bytes.
public class ContinuationCursor {

    public ContinuationCursor(ByteString pbCursor) {
        super();
        firstLong = 0L;
        secondLong = 0L;
        if (pbCursor.isEmpty()) {
            return;
        }
        ByteBuffer buffer = ByteBuffer.wrap(pbCursor.toByteArray());
        firstLong = buffer.getLong();
        // The second long is read only if bytes remain. A buffer shorter than 8 bytes at the first
        // read, or with 1 to 7 bytes left here, makes getLong throw BufferUnderflowException.
        if (buffer.remaining() > 0) {
            secondLong = buffer.getLong();
        }
        if (buffer.remaining() > 0) {
            payload = new byte[buffer.remaining()];
            buffer.get(payload);
        }
    }

    public boolean isEmpty() {
        // True exactly in the case that toByteString encodes as ByteString.EMPTY.
        return firstLong == 0L && secondLong == 0L && payload == null ? true : false;
    }

    public long getFirstLong() {
        return firstLong;
    }

    public long getSecondLong() {
        return secondLong;
    }

    public byte[] getPayload() {
        return payload;
    }

    public ByteString getPayloadByteString() {
        byte[] data = payload;
        return data == null ? ByteString.EMPTY : ByteString.copyFrom(data);
    }

    public void setFirstLong(long first) {
        firstLong = first;
    }

    public void setSecondLong(long second) {
        secondLong = second;
    }

    public void setPayload(ByteString data) {
        // An empty ByteString becomes null, so it counts as no payload.
        payload = data.isEmpty() ? null : data.toByteArray();
    }

    public void setPayload(byte[] data) {
        // Stores the caller's array itself. A zero-length array stays non-null, so it is encoded
        // with the full 16-byte header.
        payload = data;
    }

    public ByteString toByteString() {
        byte[] data = payload;
        if (firstLong == 0L && secondLong == 0L && data == null) {
            return ByteString.EMPTY;
        }
        // Size is 8 bytes with only a first long, 16 when the second long is positive, and 16 plus
        // the payload length when a payload is present. Example: first 5, second 0 and a 3-byte
        // payload give 19 bytes; the zero second long is still written, so the parser finds the
        // payload at offset 16.
        byte[] bytes
            = new byte[data == null ? (secondLong > 0L ? 16 : 8) : 16 + data.length];
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        buffer.putLong(firstLong);
        if (secondLong > 0L || data != null) {
            buffer.putLong(secondLong);
        }
        if (data != null) {
            buffer.put(data);
        }
        // After the puts, the position sits at the end; flip makes the written bytes the readable
        // range that copyFrom copies.
        buffer.flip();
        return ByteString.copyFrom(buffer);
    }

    private long firstLong;
    private long secondLong;
    private volatile byte[] payload;
}
