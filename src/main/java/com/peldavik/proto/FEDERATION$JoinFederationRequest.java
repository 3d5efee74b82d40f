/*
 * Holds a request message that carries an ordered list of registry strings as field 1, and reads
 * and writes it in the protobuf wire format. Every parsing overload hands its input to PARSER,
 * whose parsePartialFrom calls the constructor that reads the stream tag by tag. That constructor
 * collects the entries in registry_ and everything it does not recognise in unknownFields.
 * Serialising, sizing, equality and hashing all work from those two members. Values are created
 * through a Builder, and DEFAULT_INSTANCE serves as the shared empty request.
 */
package com.peldavik.proto;

import com.google.protobuf.AbstractParser;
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

public  final class FEDERATION$JoinFederationRequest extends
    GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:peldavik.registry.JoinFederationRequest)
    FEDERATION$JoinFederationRequestOrBuilder {
private static final long serialVersionUID = 0L;
  // Use JoinFederationRequest.newBuilder() to construct.
  FEDERATION$JoinFederationRequest(GeneratedMessageV3$Builder<?> builder) {
    super(builder);
  }
  private FEDERATION$JoinFederationRequest() {
    // The shared empty list is immutable, so parsing never adds to it. Instead it allocates its
    // own list on the first entry.
    registry_ = LazyStringArrayList.EMPTY;
  }

  @java.lang.Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      GeneratedMessageV3$UnusedPrivateParameter unused) {
    return new FEDERATION$JoinFederationRequest();
  }

  @java.lang.Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  FEDERATION$JoinFederationRequest(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // Delegating to the no-arg constructor means input without any field-1 entry, including empty
    // input, yields an empty list.
    this();
    // Fails fast on a null extension registry, before the stream is touched.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Bit 0 is set once registry_ has been replaced with a private LazyStringArrayList. This keeps
    // the replacement to the first entry only, and every later entry, duplicates included, is
    // appended in order.
    int mutable_bitField0_ = 0;
    UnknownFieldSet$Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // A tag of 0 signals that the input is exhausted.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          // 10 is the tag for field 1 with the length-delimited wire type, (1 << 3) | 2. The value
          // is stored as raw bytes and turned into a String only when requested.
          case 10: {
            ByteString bs = input.readBytes();
            if (!((mutable_bitField0_ & 0x00000001) != 0)) {
              registry_ = new LazyStringArrayList();
              mutable_bitField0_ |= 0x00000001;
            }
            registry_.add(bs);
            break;
          }
          default: {
            // Unrecognised tags, and field 1 arriving with another wire type, are copied into
            // unknownFields. parseUnknownField returns false for an end-group tag, which ends
            // parsing.
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaches the message as read so far to the error before rethrowing it.
      throw e.setUnfinishedMessage(this);
    } catch (java.io.IOException e) {
      // Other stream errors are converted into InvalidProtocolBufferException carrying the partial
      // message.
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // Done whether or not parsing failed. Only a list this constructor allocated is wrapped,
      // since the shared empty list is already unmodifiable.
      if (((mutable_bitField0_ & 0x00000001) != 0)) {
        registry_ = registry_.getUnmodifiableView();
      }
      // The collected unknown fields are kept even when an exception cut parsing short.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors$Descriptor
      getDescriptor() {
    return FEDERATION.internal_static_peldavik_registry_JoinFederationRequest_descriptor;
  }

  @java.lang.Override
  protected GeneratedMessageV3$FieldAccessorTable
      internalGetFieldAccessorTable() {
    // Sets up reflective access for this class and its Builder once, and reuses the table
    // afterwards.
    return FEDERATION.internal_static_peldavik_registry_JoinFederationRequest_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            FEDERATION$JoinFederationRequest.class, FEDERATION$JoinFederationRequest$Builder.class);
  }

  public static final int REGISTRY_FIELD_NUMBER = 1;
  /**
   * Elements may be String or ByteString. The field has package access, so other classes in the
   * package can use it without a getter.
   */
  LazyStringList registry_;
  /**
   * <code>repeated string registry = 1;</code>
   * @return A list containing the registry.
   */
  public ProtocolStringList
      getRegistryList() {
    // Hands back the list object itself rather than a copy. After parsing it is read-only.
    return registry_;
  }
  /**
   * <code>repeated string registry = 1;</code>
   * @return The count of registry.
   */
  public int getRegistryCount() {
    return registry_.size();
  }
  /**
   * <code>repeated string registry = 1;</code>
   * @param index The index of the element to return.
   * @return The registry at the given index.
   */
  public String getRegistry(int index) {
    // A bad index throws IndexOutOfBoundsException. An entry still held as bytes is decoded as
    // UTF-8 here.
    return registry_.get(index);
  }
  /**
   * <code>repeated string registry = 1;</code>
   * @param index The index of the value to return.
   * @return The bytes of the registry at the given index.
   */
  public ByteString
      getRegistryBytes(int index) {
    // Returns the UTF-8 bytes of the entry, avoiding a String where only bytes are needed.
    return registry_.getByteString(index);
  }

  /**
   * Cached result: -1 not yet known, 0 false, 1 true.
   */
  private byte memoizedIsInitialized = -1;
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // With no required fields there is nothing to check, so the answer is always true and is
    // stored as 1.
    memoizedIsInitialized = 1;
    return true;
  }

  public void writeTo(CodedOutputStream output) throws java.io.IOException {
    for (int i = 0; i < registry_.size(); i++) {
      // Each entry is written with its own tag 10 in list order, passing the raw element so stored
      // bytes are not re-encoded.
      GeneratedMessageV3.writeString(output, 1, registry_.getRaw(i));
    }
    // Unknown fields follow all registry entries in the output.
    unknownFields.writeTo(output);
  }

  public int getSerializedSize() {
    int size = memoizedSize;
    // The size is worked out once and then served from memoizedSize. -1 means it has not been
    // computed yet.
    if (size != -1) return size;

    size = 0;
    {
      int dataSize = 0;
      for (int i = 0; i < registry_.size(); i++) {
        // Each entry costs a varint length prefix plus its UTF-8 bytes. "abc" costs 1 + 3 = 4.
        dataSize += computeStringSizeNoTag(registry_.getRaw(i));
      }
      size += dataSize;
      // One tag byte per entry, since tag 10 fits in a single varint byte. Three entries of 4
      // bytes each therefore total 12 + 3 = 15, plus the unknown fields.
      size += 1 * getRegistryList().size();
    }
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @java.lang.Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof FEDERATION$JoinFederationRequest)) {
      // Non-matching types are handed to the superclass comparison.
      return super.equals(obj);
    }
    FEDERATION$JoinFederationRequest other = (FEDERATION$JoinFederationRequest) obj;

    // Compares entries in order, so a reordered or shorter list makes the two requests unequal.
    if (!getRegistryList()
        .equals(other.getRegistryList())) return false;
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @java.lang.Override
  public int hashCode() {
    // A cached value of 0 counts as not computed, so a hash that happens to equal 0 is rebuilt
    // each time.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    // Field number and list hash are mixed in only when the list has entries.
    if (getRegistryCount() > 0) {
      hash = (37 * hash) + REGISTRY_FIELD_NUMBER;
      hash = (53 * hash) + getRegistryList().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static FEDERATION$JoinFederationRequest parseFrom(
      java.nio.ByteBuffer data)
      throws InvalidProtocolBufferException {
    // Buffer, ByteString and byte-array inputs are parsed directly by PARSER, and malformed data
    // raises InvalidProtocolBufferException.
    return (FEDERATION$JoinFederationRequest) PARSER.parseFrom(data);
  }
  public static FEDERATION$JoinFederationRequest parseFrom(
      java.nio.ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (FEDERATION$JoinFederationRequest) PARSER.parseFrom(data, extensionRegistry);
  }
  public static FEDERATION$JoinFederationRequest parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return (FEDERATION$JoinFederationRequest) PARSER.parseFrom(data);
  }
  public static FEDERATION$JoinFederationRequest parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (FEDERATION$JoinFederationRequest) PARSER.parseFrom(data, extensionRegistry);
  }
  public static FEDERATION$JoinFederationRequest parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return (FEDERATION$JoinFederationRequest) PARSER.parseFrom(data);
  }
  public static FEDERATION$JoinFederationRequest parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (FEDERATION$JoinFederationRequest) PARSER.parseFrom(data, extensionRegistry);
  }
  public static FEDERATION$JoinFederationRequest parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    // Stream input uses parseWithIOException, so an I/O failure surfaces as IOException instead of
    // being wrapped.
    return (FEDERATION$JoinFederationRequest) GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static FEDERATION$JoinFederationRequest parseFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return (FEDERATION$JoinFederationRequest) GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static FEDERATION$JoinFederationRequest parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    // Expects a varint length before the message and reads only that many bytes, leaving the
    // stream positioned at the next message.
    return (FEDERATION$JoinFederationRequest) GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static FEDERATION$JoinFederationRequest parseDelimitedFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return (FEDERATION$JoinFederationRequest) GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static FEDERATION$JoinFederationRequest parseFrom(
      CodedInputStream input)
      throws java.io.IOException {
    return (FEDERATION$JoinFederationRequest) GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static FEDERATION$JoinFederationRequest parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return (FEDERATION$JoinFederationRequest) GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @java.lang.Override
  public FEDERATION$JoinFederationRequest$Builder newBuilderForType() { return newBuilder(); }
  public static FEDERATION$JoinFederationRequest$Builder newBuilder() {
    // Returns a builder from the default instance, whose toBuilder skips merging.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static FEDERATION$JoinFederationRequest$Builder newBuilder(FEDERATION$JoinFederationRequest prototype) {
    // Copies the prototype into a fresh builder by merging it over the empty state.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  public FEDERATION$JoinFederationRequest$Builder toBuilder() {
    // Merging is skipped for the default instance because it holds nothing to copy.
    return this == DEFAULT_INSTANCE
        ? new FEDERATION$JoinFederationRequest$Builder() : new FEDERATION$JoinFederationRequest$Builder().mergeFrom(this);
  }

  @java.lang.Override
  protected FEDERATION$JoinFederationRequest$Builder newBuilderForType(
      GeneratedMessageV3$BuilderParent parent) {
    // Links the new builder to its parent, so changes can be reported upward.
    FEDERATION$JoinFederationRequest$Builder builder = new FEDERATION$JoinFederationRequest$Builder(parent);
    return builder;
  }

  // @@protoc_insertion_point(class_scope:peldavik.registry.JoinFederationRequest)
  private static final FEDERATION$JoinFederationRequest DEFAULT_INSTANCE;
  static {
    // The default request is built with the no-arg constructor and holds the shared empty list.
    DEFAULT_INSTANCE = new FEDERATION$JoinFederationRequest();
  }

  public static FEDERATION$JoinFederationRequest getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  public static final Parser
      PARSER = new AbstractParser<FEDERATION$JoinFederationRequest>() {
    @java.lang.Override
    public FEDERATION$JoinFederationRequest parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Each parse builds the message here through the stream constructor. PARSER's public
      // parseFrom methods then check isInitialized.
      return new FEDERATION$JoinFederationRequest(input, extensionRegistry);
    }
  };

  public static Parser parser() {
    // Static access to the single PARSER instance, the same object getParserForType returns.
    return PARSER;
  }

  @java.lang.Override
  public Parser getParserForType() {
    return PARSER;
  }

  public FEDERATION$JoinFederationRequest getDefaultInstanceForType() {
    // Returns the shared empty instance, not a new one.
    return DEFAULT_INSTANCE;
  }

}
