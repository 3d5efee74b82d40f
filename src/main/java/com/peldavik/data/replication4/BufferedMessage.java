/*
 * Serializes a message as a ready-encoded byte buffer followed by one int64 field, without
 * building a full message. Only getSerializedSize and writeTo with a CodedOutputStream produce
 * output; every other Message member throws, so the object serves only to be written.
 */
package com.peldavik.data.replication4;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

class BufferedMessage implements Message {

  private int fieldNumber;
  private long value;
  private ByteBuffer buffer;

  /**
   * The buffer must start at position 0 and hold at least one byte; both are checked only when
   * assertions are enabled.
   */
  BufferedMessage(ByteBuffer input, int fieldNumber, long issueNo) {
    this.buffer = input;
    assert(buffer.position() == 0);
    assert(buffer.limit() > 0);
    this.fieldNumber = fieldNumber;
    this.value = issueNo;
  }


  @Override
  public int getSerializedSize() {
    // Counts the whole buffer up to its limit plus the tag and varint of the extra field, for
    // example a 100-byte buffer with field 1 and value 5 gives 100 + 2 = 102.
    return buffer.limit() + CodedOutputStream.computeInt64Size(fieldNumber, value);
  }

  @Override
  public void writeTo(CodedOutputStream output) throws IOException {
    assert(buffer.position() == 0);

    // The buffer is written raw with no tag or length, so it must already contain encoded fields;
    // the int64 field is appended after them on the wire.
    output.write(buffer);
    output.writeInt64(fieldNumber, value);

    // Flush and check for errors.
    output.flush();
  }

  @Override
  @SneakyThrows
  public void writeDelimitedTo(OutputStream output) {
    // The stream-based writers fail with an IOException, so callers must go through writeTo with a
    // CodedOutputStream.
    throw new IOException("Not implemented");
  }

  @Override
  @SneakyThrows
  public void writeTo(OutputStream output) {
    throw new IOException("Not implemented");
  }

  @Override
  public boolean isInitialized() {
    // This and all following members throw, so the message cannot be inspected, converted to
    // bytes, parsed or rebuilt.
    throw new RuntimeException("Not implemented");
  }

  @Override
  public byte[] toByteArray()  {
    throw new RuntimeException("Not implemented");
  }

  @Override
  public ByteString toByteString()  {
    throw new RuntimeException("Not implemented");
  }

  @Override
  public List findInitializationErrors() {
    throw new RuntimeException("Not implemented");
  }

  @Override
  public Map getAllFields() {
    throw new RuntimeException("Not implemented");
  }

  @Override
  public Message getDefaultInstanceForType() {
    throw new RuntimeException("Not implemented");
  }

  @Override
  public Descriptors.Descriptor getDescriptorForType() {
    throw new RuntimeException("Not implemented");
  }

  @Override
  public Object getField(Descriptors.FieldDescriptor field) {
    throw new RuntimeException("Not implemented");
  }

  @Override
  public String getInitializationErrorString() {
    throw new RuntimeException("Not implemented");
  }

  @Override
  public Descriptors.FieldDescriptor getOneofFieldDescriptor(Descriptors.OneofDescriptor oneof) {
    throw new RuntimeException("Not implemented");
  }

  @Override
  public Object getRepeatedField(Descriptors.FieldDescriptor field, int index) {
    throw new RuntimeException("Not implemented");
  }

  @Override
  public int getRepeatedFieldCount(Descriptors.FieldDescriptor field) {
    throw new RuntimeException("Not implemented");
  }

  @Override
  public UnknownFieldSet getUnknownFields() {
    throw new RuntimeException("Not implemented");
  }

  @Override
  public boolean hasField(Descriptors.FieldDescriptor field) {
    throw new RuntimeException("Not implemented");
  }

  @Override
  public boolean hasOneof(Descriptors.OneofDescriptor oneof) {
    throw new RuntimeException("Not implemented");
  }

  @Override
  public Parser getParserForType() {
    throw new RuntimeException("Not implemented");
  }

  @Override
  public Message.Builder newBuilderForType() {
    throw new RuntimeException("Not implemented");
  }

  @Override
  public Message.Builder toBuilder() {
    throw new RuntimeException("Not implemented");
  }

}
