/*
 * Holds a request message with one repeated string field, volume_uuid (field 1), and converts it
 * to and from the protobuf wire format. The stream constructor reads tags until the input ends,
 * appends each field-1 payload to a list it creates on first use, keeps every other field as an
 * unknown field, and then freezes the list. writeTo and getSerializedSize walk the same list, and
 * the size is cached. equals and hashCode look at the list and the unknown fields. Builders start
 * from the shared default instance, and every parse entry point delegates to the static PARSER.
 */
package com.peldavik.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors$Descriptor;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.GeneratedMessageV3$Builder;
import com.google.protobuf.GeneratedMessageV3$BuilderParent;
import com.google.protobuf.GeneratedMessageV3$FieldAccessorTable;
import com.google.protobuf.GeneratedMessageV3$UnusedPrivateParameter;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.LazyStringList;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolStringList;
import com.google.protobuf.UnknownFieldSet;
import com.google.protobuf.UnknownFieldSet$Builder;

import java.io.IOException;

/**
 * Protobuf type {@code peldavik.dir.StatVolumeRequest}
 */
public  final class DIRVOLUMES$StatVolumeRequest extends
    GeneratedMessageV3 implements
    DIRVOLUMES$StatVolumeRequestOrBuilder {
private static final long serialVersionUID = 0L;
  // Use StatVolumeRequest.newBuilder() to construct.
  DIRVOLUMES$StatVolumeRequest(GeneratedMessageV3$Builder<?> builder) {
    super(builder);
  }
  /**
   * The list starts as the shared empty list, so a message with no field-1 entries (including the
   * default instance) never holds null.
   */
  private DIRVOLUMES$StatVolumeRequest() {
    volumeUuid_ = LazyStringArrayList.EMPTY;
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      GeneratedMessageV3$UnusedPrivateParameter unused) {
    return new DIRVOLUMES$StatVolumeRequest();
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  /**
   * Reads fields until readTag returns 0 at end of input, or until parseUnknownField returns
   * false. A null registry is rejected up front with a NullPointerException.
   */
  DIRVOLUMES$StatVolumeRequest(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Bit 0x1 records whether volumeUuid_ has been replaced by a fresh mutable list. Without it,
    // the first add would go into the shared empty list.
    int mutable_bitField0_ = 0;
    UnknownFieldSet$Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          // Switch order does not affect dispatch, so tag 10 still reaches its own case below even
          // though default comes first.
          default: {
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
          // Tag 10 is field 1 with wire type 2 (length-delimited): (1 << 3) | 2 = 10. The raw
          // bytes are stored and only turned into a String when read.
          case 10: {
            ByteString bs = input.readBytes();
            if (!((mutable_bitField0_ & 0x00000001) != 0)) {
              volumeUuid_ = new LazyStringArrayList();
              mutable_bitField0_ |= 0x00000001;
            }
            volumeUuid_.add(bs);
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // The partly filled message is attached to the exception. The finally block still runs
      // afterwards on the same object, so the list is frozen and the unknown fields are set.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // The list is wrapped only if a new one was created; otherwise it is still the shared empty
      // list.
      if (((mutable_bitField0_ & 0x00000001) != 0)) {
        volumeUuid_ = volumeUuid_.getUnmodifiableView();
      }
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors$Descriptor
      getDescriptor() {
    return com.peldavik.proto.DIRVOLUMES.internal_static_peldavik_dir_StatVolumeRequest_descriptor;
  }

  @Override
  protected GeneratedMessageV3$FieldAccessorTable
      internalGetFieldAccessorTable() {
    return com.peldavik.proto.DIRVOLUMES.internal_static_peldavik_dir_StatVolumeRequest_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            DIRVOLUMES$StatVolumeRequest.class, DIRVOLUMES$StatVolumeRequest$Builder.class);
  }

  public static final int VOLUME_UUID_FIELD_NUMBER = 1;
  /**
   * Elements may be held as raw ByteString or as decoded String until accessed.
   */
  LazyStringList volumeUuid_;
  /**
   * <code>repeated string volume_uuid = 1;</code>
   * @return A list containing the volumeUuid.
   */
  @Override
  public ProtocolStringList
      getVolumeUuidList() {
    // Returns the stored list itself rather than a copy; after parsing it is the unmodifiable
    // view.
    return volumeUuid_;
  }
  /**
   * <code>repeated string volume_uuid = 1;</code>
   * @return The count of volumeUuid.
   */
  @Override
  public int getVolumeUuidCount() {
    return volumeUuid_.size();
  }
  /**
   * <code>repeated string volume_uuid = 1;</code>
   * @param index The index of the element to return.
   * @return The volumeUuid at the given index.
   */
  @Override
  public String getVolumeUuid(int index) {
    // An index outside 0..count-1 makes the list throw IndexOutOfBoundsException.
    return volumeUuid_.get(index);
  }
  /**
   * <code>repeated string volume_uuid = 1;</code>
   * @param index The index of the value to return.
   * @return The bytes of the volumeUuid at the given index.
   */
  @Override
  public com.google.protobuf.ByteString
      getVolumeUuidBytes(int index) {
    return volumeUuid_.getByteString(index);
  }

  /**
   * Cache states: -1 means not yet checked, 1 means initialized, 0 means not initialized. This
   * type has no checks, so the first call always stores 1.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Each element is written as its own field-1 record, in list order. getRaw avoids forcing a
    // String conversion.
    for (int i = 0; i < volumeUuid_.size(); i++) {
      GeneratedMessageV3.writeString(output, 1, volumeUuid_.getRaw(i));
    }
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // A value of -1 means the size has not been computed yet; once computed, it is reused on every
    // call.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    {
      int dataSize = 0;
      for (int i = 0; i < volumeUuid_.size(); i++) {
        dataSize += computeStringSizeNoTag(volumeUuid_.getRaw(i));
      }
      size += dataSize;
      // Each element adds one tag byte, because tag 10 fits in one varint byte. For example, two
      // 36-character UUIDs give 2 × (1 length byte + 36) = 74 of data plus 2 tag bytes, for 76 in
      // total.
      size += 1 * getVolumeUuidList().size();
    }
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    // An object of another type falls back to the superclass comparison.
    if (!(obj instanceof DIRVOLUMES$StatVolumeRequest)) {
      return super.equals(obj);
    }
    DIRVOLUMES$StatVolumeRequest other = (DIRVOLUMES$StatVolumeRequest) obj;

    // Lists compare element by element in order, so the same UUIDs in a different order are not
    // equal.
    if (!getVolumeUuidList()
        .equals(other.getVolumeUuidList())) return false;
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Zero means not computed, so a hash that really comes out as 0 is recalculated on each call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    // An empty list adds nothing to the hash, which keeps it consistent with equals for messages
    // with no UUIDs.
    if (getVolumeUuidCount() > 0) {
      hash = (37 * hash) + VOLUME_UUID_FIELD_NUMBER;
      hash = (53 * hash) + getVolumeUuidList().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Every parseFrom overload hands the input to PARSER and casts the result. The stream variants
   * go through parseWithIOException so that I/O errors surface as IOException.
   */
  public static DIRVOLUMES$StatVolumeRequest parseFrom(
      java.nio.ByteBuffer data)
      throws InvalidProtocolBufferException {
    return (DIRVOLUMES$StatVolumeRequest) PARSER.parseFrom(data);
  }
  public static DIRVOLUMES$StatVolumeRequest parseFrom(
      java.nio.ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (DIRVOLUMES$StatVolumeRequest) PARSER.parseFrom(data, extensionRegistry);
  }
  public static DIRVOLUMES$StatVolumeRequest parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return (DIRVOLUMES$StatVolumeRequest) PARSER.parseFrom(data);
  }
  public static DIRVOLUMES$StatVolumeRequest parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (DIRVOLUMES$StatVolumeRequest) PARSER.parseFrom(data, extensionRegistry);
  }
  public static DIRVOLUMES$StatVolumeRequest parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return (DIRVOLUMES$StatVolumeRequest) PARSER.parseFrom(data);
  }
  public static DIRVOLUMES$StatVolumeRequest parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (DIRVOLUMES$StatVolumeRequest) PARSER.parseFrom(data, extensionRegistry);
  }
  public static DIRVOLUMES$StatVolumeRequest parseFrom(java.io.InputStream input)
      throws IOException {
    return (DIRVOLUMES$StatVolumeRequest) GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static DIRVOLUMES$StatVolumeRequest parseFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return (DIRVOLUMES$StatVolumeRequest) GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads a varint length prefix first and then exactly that many bytes, so several messages can
   * follow one another in a single stream.
   */
  public static DIRVOLUMES$StatVolumeRequest parseDelimitedFrom(java.io.InputStream input)
      throws IOException {
    return (DIRVOLUMES$StatVolumeRequest) GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static DIRVOLUMES$StatVolumeRequest parseDelimitedFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return (DIRVOLUMES$StatVolumeRequest) GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static DIRVOLUMES$StatVolumeRequest parseFrom(
      CodedInputStream input)
      throws IOException {
    return (DIRVOLUMES$StatVolumeRequest) GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static DIRVOLUMES$StatVolumeRequest parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return (DIRVOLUMES$StatVolumeRequest) GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public DIRVOLUMES$StatVolumeRequest$Builder newBuilderForType() { return newBuilder(); }
  public static DIRVOLUMES$StatVolumeRequest$Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static DIRVOLUMES$StatVolumeRequest$Builder newBuilder(DIRVOLUMES$StatVolumeRequest prototype) {
    // Starts from an empty builder and merges in the prototype's list and unknown fields.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public DIRVOLUMES$StatVolumeRequest$Builder toBuilder() {
    // The default instance has nothing to copy, so it gets a bare builder and skips the merge.
    return this == DEFAULT_INSTANCE
        ? new DIRVOLUMES$StatVolumeRequest$Builder() : new DIRVOLUMES$StatVolumeRequest$Builder().mergeFrom(this);
  }

  @Override
  protected DIRVOLUMES$StatVolumeRequest$Builder newBuilderForType(
      GeneratedMessageV3$BuilderParent parent) {
    DIRVOLUMES$StatVolumeRequest$Builder builder = new DIRVOLUMES$StatVolumeRequest$Builder(parent);
    return builder;
  }

  private static final DIRVOLUMES$StatVolumeRequest DEFAULT_INSTANCE;
  static {
    // Uses the private constructor, so the default instance holds the shared empty list.
    DEFAULT_INSTANCE = new DIRVOLUMES$StatVolumeRequest();
  }

  public static DIRVOLUMES$StatVolumeRequest getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Parsing through the static factories, parser() and getParserForType() all share this one
   * instance.
   */
  public static final Parser
      PARSER = new StatVolumeRequestParser();

  public static Parser parser() {
    return PARSER;
  }

  @Override
  public Parser getParserForType() {
    return PARSER;
  }

  @Override
  public DIRVOLUMES$StatVolumeRequest getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
