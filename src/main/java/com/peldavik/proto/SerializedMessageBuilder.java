package com.peldavik.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Message;
import com.peldavik.foundation.buffer.ReusableBufferOutputStream;

import java.io.IOException;
import java.util.List;

import lombok.SneakyThrows;

/**
 * Writes a protobuf message field by field, in wire format, into pooled buffers, so large
 * messages (log entries) are serialized without building the message object first.
 */
public class SerializedMessageBuilder {

    private final ReusableBufferOutputStream out;
    private final CodedOutputStream coded;

    public SerializedMessageBuilder(ReusableBufferOutputStream out) {
        this.out = out;
        // CodedOutputStream buffers internally, so bytes reach out only on flush.
        this.coded = CodedOutputStream.newInstance(out);
    }

    /** A message-typed field. */
    @SneakyThrows
    public void addField(int fieldNumber, Message value) {
        // Writes the tag, a length prefix and then the message bytes. An IOException passes out
        // unchecked through @SneakyThrows.
        coded.writeMessage(fieldNumber, value);
    }

    /** An int64 field. */
    @SneakyThrows
    public void addField(int fieldNumber, long value) {
        coded.writeInt64(fieldNumber, value);
    }

    /** A bytes field. */
    @SneakyThrows
    public void addField(int fieldNumber, ByteString value) {
        coded.writeBytes(fieldNumber, value);
    }

    /** All fields set in the message, as if they were added one by one. */
    @SneakyThrows
    public void addFields(Message message) {
        // Writes the fields without tag or length, so they become fields of the enclosing message
        // at this level.
        message.writeTo(coded);
    }

    /** Moves what was added into the buffers. */
    public void flush() throws IOException {
        coded.flush();
    }

    /** The buffers written so far, still in write mode (flip them to read). */
    public List getBuffersAsList() {
        // Does not flush coded; call flush() first or the last bytes are missing.
        return out.getBufferList();
    }

    /** The serialized message; flips the buffers. */
    public ByteString toByteString() throws IOException {
        // Without this flush the bytes still in the coded buffer would be left out.
        coded.flush();
        return out.toByteString();
    }

    /** Returns the buffers to the pool. */
    public void free() {
        out.releaseAll();
    }
}
