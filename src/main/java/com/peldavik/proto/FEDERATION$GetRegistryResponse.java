/*
 * Holds a message whose one field is an ordered list of registry strings (field 1), and converts
 * it to and from the protobuf wire format. Every static parseFrom and parseDelimitedFrom overload
 * goes through PARSER to the stream-reading constructor. That constructor fills registry_ and
 * keeps any unrecognised field in unknownFields. writeTo and getSerializedSize write those same
 * two pieces of state back out, and equals and hashCode compare them. New values are made through
 * the Builder from newBuilder or toBuilder, and the shared DEFAULT_INSTANCE stands for the empty
 * message.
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

public  final class FEDERATION$GetRegistryResponse extends
    GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:peldavik.registry.GetRegistryResponse)
    FEDERATION$GetRegistryResponseOrBuilder {
private static final long serialVersionUID = 0L;
  // Use GetRegistryResponse.newBuilder() to construct.
  FEDERATION$GetRegistryResponse(GeneratedMessageV3$Builder<?> builder) {
    super(builder);
  }
  /**
   * Starts with the shared LazyStringArrayList.EMPTY list, so a message with no entries allocates
   * no list of its own. That shared list cannot be written to, so the parsing constructor swaps in
   * a fresh list before it adds anything.
   */
  private FEDERATION$GetRegistryResponse() {
    registry_ = LazyStringArrayList.EMPTY;
  }

  @java.lang.Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      GeneratedMessageV3$UnusedPrivateParameter unused) {
    return new FEDERATION$GetRegistryResponse();
  }

  @java.lang.Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  FEDERATION$GetRegistryResponse(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // Runs the no-arg constructor first, so registry_ is still the empty list when the input holds
    // no field 1 at all, for example zero bytes.
    this();
    // A null extension registry is rejected before any byte is read.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Bit 0 records whether registry_ has been replaced by a private mutable list. It is set on
    // the first field-1 entry, so later entries append to that same list, and repeated values are
    // kept in arrival order.
    int mutable_bitField0_ = 0;
    UnknownFieldSet$Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // readTag returns 0 at the end of the input, which ends the loop through case 0.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          // Tag 10 is field number 1 with the length-delimited wire type, (1 << 3) | 2. The bytes
          // are added to the lazy list as a ByteString and are not decoded here.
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
            // Any other tag, including field 1 sent with a different wire type, is kept in
            // unknownFields so it is written out again by writeTo. A false return comes from an
            // end-group tag and stops the loop.
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // The exception carries this partly filled message, so a caller can see what was read before
      // the bad data.
      throw e.setUnfinishedMessage(this);
    } catch (java.io.IOException e) {
      // A plain I/O failure from the stream is wrapped in the same exception type, with the
      // partial message attached.
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // Runs on success and on failure alike. The list is frozen only if this parse created it,
      // because the shared empty list is already unmodifiable.
      if (((mutable_bitField0_ & 0x00000001) != 0)) {
        registry_ = registry_.getUnmodifiableView();
      }
      // Built in the finally block, so even a failed parse leaves the unknown fields read so far
      // on the partial message.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors$Descriptor
      getDescriptor() {
    return FEDERATION.internal_static_peldavik_registry_GetRegistryResponse_descriptor;
  }

  @java.lang.Override
  protected GeneratedMessageV3$FieldAccessorTable
      internalGetFieldAccessorTable() {
    // Binds the reflective field accessors to this class and its Builder on first use. Later calls
    // get the already prepared table.
    return FEDERATION.internal_static_peldavik_registry_GetRegistryResponse_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            FEDERATION$GetRegistryResponse.class, FEDERATION$GetRegistryResponse$Builder.class);
  }

  public static final int REGISTRY_FIELD_NUMBER = 1;
  /**
   * Each element is held either as a String or as the raw ByteString read from the wire. The field
   * is package-private, so other classes in this package can read and assign it directly.
   */
  LazyStringList registry_;
  /**
   * <code>repeated string registry = 1;</code>
   * @return A list containing the registry.
   */
  public ProtocolStringList
      getRegistryList() {
    // Returns the stored list itself. For a parsed message this is the unmodifiable view set in
    // the constructor's finally block.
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
    // An index outside 0 to getRegistryCount() - 1 throws IndexOutOfBoundsException. An entry
    // stored as bytes is decoded as UTF-8 when read.
    return registry_.get(index);
  }
  /**
   * <code>repeated string registry = 1;</code>
   * @param index The index of the value to return.
   * @return The bytes of the registry at the given index.
   */
  public ByteString
      getRegistryBytes(int index) {
    // Gives the entry as bytes, so a caller that only forwards the value can skip string decoding.
    return registry_.getByteString(index);
  }

  /**
   * -1 means not yet checked, 0 means false and 1 means true.
   */
  private byte memoizedIsInitialized = -1;
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // No field is required, so the first check always passes and 1 is cached.
    memoizedIsInitialized = 1;
    return true;
  }

  public void writeTo(CodedOutputStream output) throws java.io.IOException {
    for (int i = 0; i < registry_.size(); i++) {
      // getRaw hands over each element as stored, String or ByteString, so bytes read from the
      // wire are written back without a decode and re-encode.
      GeneratedMessageV3.writeString(output, 1, registry_.getRaw(i));
    }
    // Unknown fields are written last, after every field-1 entry.
    unknownFields.writeTo(output);
  }

  public int getSerializedSize() {
    int size = memoizedSize;
    // -1 marks a size not yet worked out. The first result is cached in memoizedSize and returned
    // on later calls.
    if (size != -1) return size;

    size = 0;
    {
      int dataSize = 0;
      for (int i = 0; i < registry_.size(); i++) {
        dataSize += computeStringSizeNoTag(registry_.getRaw(i));
      }
      size += dataSize;
      // Adds one byte per entry for tag 10, which fits in a single varint byte. For the entries
      // "ab" and "xyz", dataSize is (1+2)+(1+3)=7, and adding 2 tag bytes gives 9 before the
      // unknown fields.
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
    if (!(obj instanceof FEDERATION$GetRegistryResponse)) {
      // An object of any other type is compared by the superclass instead.
      return super.equals(obj);
    }
    FEDERATION$GetRegistryResponse other = (FEDERATION$GetRegistryResponse) obj;

    // The comparison is element by element, so the same strings in a different order make the two
    // messages unequal.
    if (!getRegistryList()
        .equals(other.getRegistryList())) return false;
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @java.lang.Override
  public int hashCode() {
    // 0 means no cached hash, so a message whose hash works out to exactly 0 is recomputed on
    // every call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    // An empty list adds nothing, so the field number enters the hash only when there are entries.
    if (getRegistryCount() > 0) {
      hash = (37 * hash) + REGISTRY_FIELD_NUMBER;
      hash = (53 * hash) + getRegistryList().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static FEDERATION$GetRegistryResponse parseFrom(
      java.nio.ByteBuffer data)
      throws InvalidProtocolBufferException {
    // The ByteBuffer, ByteString and byte-array overloads go straight to PARSER and report bad
    // data as InvalidProtocolBufferException.
    return (FEDERATION$GetRegistryResponse) PARSER.parseFrom(data);
  }
  public static FEDERATION$GetRegistryResponse parseFrom(
      java.nio.ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (FEDERATION$GetRegistryResponse) PARSER.parseFrom(data, extensionRegistry);
  }
  public static FEDERATION$GetRegistryResponse parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return (FEDERATION$GetRegistryResponse) PARSER.parseFrom(data);
  }
  public static FEDERATION$GetRegistryResponse parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (FEDERATION$GetRegistryResponse) PARSER.parseFrom(data, extensionRegistry);
  }
  public static FEDERATION$GetRegistryResponse parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return (FEDERATION$GetRegistryResponse) PARSER.parseFrom(data);
  }
  public static FEDERATION$GetRegistryResponse parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (FEDERATION$GetRegistryResponse) PARSER.parseFrom(data, extensionRegistry);
  }
  public static FEDERATION$GetRegistryResponse parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    // parseWithIOException lets an IOException from the stream reach the caller as an IOException
    // rather than wrapped.
    return (FEDERATION$GetRegistryResponse) GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static FEDERATION$GetRegistryResponse parseFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return (FEDERATION$GetRegistryResponse) GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static FEDERATION$GetRegistryResponse parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    // Reads a varint length prefix and then exactly that many bytes, so several messages can be
    // read one after another from one stream.
    return (FEDERATION$GetRegistryResponse) GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static FEDERATION$GetRegistryResponse parseDelimitedFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return (FEDERATION$GetRegistryResponse) GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static FEDERATION$GetRegistryResponse parseFrom(
      CodedInputStream input)
      throws java.io.IOException {
    return (FEDERATION$GetRegistryResponse) GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static FEDERATION$GetRegistryResponse parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return (FEDERATION$GetRegistryResponse) GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @java.lang.Override
  public FEDERATION$GetRegistryResponse$Builder newBuilderForType() { return newBuilder(); }
  public static FEDERATION$GetRegistryResponse$Builder newBuilder() {
    // Goes through toBuilder, which for the default instance returns a blank builder and skips the
    // merge.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static FEDERATION$GetRegistryResponse$Builder newBuilder(FEDERATION$GetRegistryResponse prototype) {
    // Starts from a blank builder and merges the prototype's entries and unknown fields into it.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  public FEDERATION$GetRegistryResponse$Builder toBuilder() {
    // The identity check avoids merging an empty message into a builder that is already empty.
    return this == DEFAULT_INSTANCE
        ? new FEDERATION$GetRegistryResponse$Builder() : new FEDERATION$GetRegistryResponse$Builder().mergeFrom(this);
  }

  @java.lang.Override
  protected FEDERATION$GetRegistryResponse$Builder newBuilderForType(
      GeneratedMessageV3$BuilderParent parent) {
    // The parent is passed on so that this builder can report its changes to an enclosing builder.
    FEDERATION$GetRegistryResponse$Builder builder = new FEDERATION$GetRegistryResponse$Builder(parent);
    return builder;
  }

  // @@protoc_insertion_point(class_scope:peldavik.registry.GetRegistryResponse)
  private static final FEDERATION$GetRegistryResponse DEFAULT_INSTANCE;
  static {
    // Uses the no-arg constructor, so the default message has the shared empty list and no
    // entries.
    DEFAULT_INSTANCE = new FEDERATION$GetRegistryResponse();
  }

  public static FEDERATION$GetRegistryResponse getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  public static final Parser
      PARSER = new AbstractParser<FEDERATION$GetRegistryResponse>() {
    @java.lang.Override
    public FEDERATION$GetRegistryResponse parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Every parse path ends here. The returned message may be partial, and PARSER's parseFrom
      // methods check isInitialized afterwards.
      return new FEDERATION$GetRegistryResponse(input, extensionRegistry);
    }
  };

  public static Parser parser() {
    return PARSER;
  }

  @java.lang.Override
  public Parser getParserForType() {
    // Returns the same single PARSER that the static parser() returns.
    return PARSER;
  }

  public FEDERATION$GetRegistryResponse getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
