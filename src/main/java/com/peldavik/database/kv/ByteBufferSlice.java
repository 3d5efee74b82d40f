/*
 * Describes a byte range from startOffset to endOffset inside a shared ByteBuffer, together with
 * the CheckpointBlock that frees it. An instance is reusable: reset points it at a new range and
 * clears the released flag. Callers can copy the bytes out, get a read-only view of exactly the
 * range, or parse the range as a protobuf message. copyTo, getReadOnlySlice and parseMessage each
 * work on a read-only duplicate, so the shared buffer's own position and limit stay untouched.
 */
package com.peldavik.database.kv;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.peldavik.db.checkpoint.CheckpointBlock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC.ErrorType;
import lombok.SneakyThrows;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;

public class ByteBufferSlice {
    private ByteBuffer buffer;
    private int startOffset;
    private int endOffset;
    private CheckpointBlock releaser;
    private boolean released;

    public void reset(ByteBuffer buf, CheckpointBlock releaser, int startOffset, int endOffset) {
        this.buffer = buf;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.releaser = releaser;
        this.released = false;

        // Checked only when assertions are enabled; startOffset is not compared with endOffset or
        // with zero.
        assert endOffset <= buf.limit() : "buf.limit() == " + buf.limit() + ", endOffset == " + endOffset + ", startOffset == " + startOffset + ", buf.capacity == " + buf.capacity();
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    /**
     * mayEvict picks freeWithMadvise over free on the block given to reset; the released flag is
     * left as is, since only markReleased sets it.
     */
    public void releaseBuffer(boolean mayEvict) {
        if (mayEvict) {
            this.releaser.freeWithMadvise();
        } else {
            this.releaser.free();
        }
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }

    /**
     * For startOffset 4 and endOffset 10 the slice holds 6 bytes.
     */
    public int getLength() {
        return endOffset - startOffset;
    }

    /** Marks this slice as released. */
    public void markReleased() {
        this.released = true;
    }

    public boolean isReleased() {
        return released;
    }

    public byte[] toBytes() {
        byte[] value = new byte[getLength()];
        copyTo(value);
        return value;
    }

     public void copyTo(byte[] data) {
         if (data.length < getLength()) {
             throw new IndexOutOfBoundsException();
         }

         ByteBuffer slice = buffer.asReadOnlyBuffer();
         slice.position(startOffset);
         // get(data) fills the whole array starting at startOffset, so with the exact-length array
         // that toBytes passes it copies just the slice.
         slice.get(data);
    }

    public ByteBuffer getReadOnlySlice() {
        ByteBuffer slice = buffer.asReadOnlyBuffer();
        slice.position(startOffset);
        slice.limit(endOffset);
        return slice;
    }

    @SneakyThrows
    public Message parseMessage(Message prototype) {
        ByteBuffer bb = getReadOnlySlice();
        @SuppressWarnings("unchecked") Parser<Message> parser = (Parser<Message>) prototype.getParserForType();
        try {
            return (Message) parser.parseFrom(bb);
        } catch (InvalidProtocolBufferException e) {
            throw new ErrorResponseException(ErrorType.ENTITY_UNREADABLE, "Failed to parse %s as %s: %s",
                    bb.toString(), prototype.getClass().getCanonicalName(), e.getMessage());
        }
    }

    @Override
    public String toString() {
        CharBuffer cb = buffer.asCharBuffer();
        cb.position(startOffset);
        cb.limit(endOffset);

        return cb.toString();
    }
}
