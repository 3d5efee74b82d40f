/*
 * Holds one CORS rule as a protobuf message: an optional origin string, three repeated string
 * lists for methods, exposed headers and allowed headers, and an optional int32 max-age. A message
 * is built either by a builder passed to the superclass constructor or by the stream constructor,
 * which reads tagged fields until the input ends. After either path the lists are unmodifiable and
 * the instance is read through getters. Two presence bits in bitField0_ drive hasX(), writeTo,
 * getSerializedSize, equals and hashCode. Encoded size and hash code are computed once and then
 * cached.
 */
package com.peldavik.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Protobuf type {@code peldavik.dir.CORSRule}
 */
public final class DIRBUCKETS$CORSRule extends
    GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:peldavik.dir.CORSRule)
    DIRBUCKETS$CORSRuleOrBuilder {
private static final long serialVersionUID = 0L;
  // Use CORSRule.newBuilder() to construct.
  DIRBUCKETS$CORSRule(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }
  /**
   * Gives every field its empty default so that the default instance and a fresh parse start from
   * the same state; the shared EMPTY lists are never added to directly.
   */
  private DIRBUCKETS$CORSRule() {
    allowedOrigin_ = "";
    allowedMethod_ = com.google.protobuf.LazyStringArrayList.EMPTY;
    exposeHeader_ = com.google.protobuf.LazyStringArrayList.EMPTY;
    allowedHeader_ = com.google.protobuf.LazyStringArrayList.EMPTY;
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    return new DIRBUCKETS$CORSRule();
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  /**
   * Decodes a wire-format message field by field into this new instance; any exception leaves a
   * partly filled message attached to the thrown InvalidProtocolBufferException.
   */
  DIRBUCKETS$CORSRule(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Local bits recording which repeated fields have already been swapped from the shared EMPTY
    // list to a private mutable list; they are separate from the presence bits in bitField0_.
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // A tag packs the field number and wire type as (number << 3) | type, so 10, 18, 26 and 34
        // are fields 1 to 4 as length-delimited data and 40 is field 5 as a varint.
        int tag = input.readTag();
        switch (tag) {
          // readTag returns 0 at the end of the input, which ends the loop normally.
          case 0:
            done = true;
            break;
          default: {
            // Unrecognised tags are kept in unknownFields so they survive re-serialization; a
            // false return signals an end-group tag, which also stops parsing.
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
          case 10: {
            // The bytes are stored as a ByteString and only decoded to a String later, on the
            // first getAllowedOrigin call.
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000001;
            allowedOrigin_ = bs;
            break;
          }
          case 18: {
            ByteString bs = input.readBytes();
            // The first element of each repeated field replaces the EMPTY list with a new one, so
            // later elements go into the same list; for example two field-2 entries "GET" and
            // "PUT" create one list holding both.
            if (!((mutable_bitField0_ & 0x00000002) != 0)) {
              allowedMethod_ = new com.google.protobuf.LazyStringArrayList();
              mutable_bitField0_ |= 0x00000002;
            }
            allowedMethod_.add(bs);
            break;
          }
          case 26: {
            ByteString bs = input.readBytes();
            if (!((mutable_bitField0_ & 0x00000004) != 0)) {
              exposeHeader_ = new com.google.protobuf.LazyStringArrayList();
              mutable_bitField0_ |= 0x00000004;
            }
            exposeHeader_.add(bs);
            break;
          }
          case 34: {
            ByteString bs = input.readBytes();
            if (!((mutable_bitField0_ & 0x00000008) != 0)) {
              allowedHeader_ = new com.google.protobuf.LazyStringArrayList();
              mutable_bitField0_ |= 0x00000008;
            }
            allowedHeader_.add(bs);
            break;
          }
          case 40: {
            bitField0_ |= 0x00000002;
            maxAgeSeconds_ = input.readInt32();
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaching this instance lets a caller inspect whatever fields were read before the
      // failure.
      throw e.setUnfinishedMessage(this);
    } catch (java.io.IOException e) {
      // Plain I/O failures are wrapped so every parse error surfaces as
      // InvalidProtocolBufferException.
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // Runs even when parsing fails, so the message attached to an exception also exposes only
      // unmodifiable lists; lists never replaced stay the shared EMPTY list.
      if (((mutable_bitField0_ & 0x00000002) != 0)) {
        allowedMethod_ = allowedMethod_.getUnmodifiableView();
      }
      if (((mutable_bitField0_ & 0x00000004) != 0)) {
        exposeHeader_ = exposeHeader_.getUnmodifiableView();
      }
      if (((mutable_bitField0_ & 0x00000008) != 0)) {
        allowedHeader_ = allowedHeader_.getUnmodifiableView();
      }
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
      getDescriptor() {
    return DIRBUCKETS.internal_static_peldavik_dir_CORSRule_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return DIRBUCKETS.internal_static_peldavik_dir_CORSRule_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            DIRBUCKETS$CORSRule.class, DIRBUCKETS$CORSRule$Builder.class);
  }

  /**
   * Presence bits: 0x1 means allowedOrigin was set and 0x2 means maxAgeSeconds was set; repeated
   * fields have no bit and count as present when non-empty.
   */
  int bitField0_;
  public static final int ALLOWED_ORIGIN_FIELD_NUMBER = 1;
  /**
   * Holds either a String or a ByteString; the two getters below convert between the forms on
   * demand and store the converted value back, which is why the field is volatile.
   */
  volatile Object allowedOrigin_;
  /**
   * <code>optional string allowedOrigin = 1;</code>
   * @return Whether the allowedOrigin field is set.
   */
  public boolean hasAllowedOrigin() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <code>optional string allowedOrigin = 1;</code>
   * @return The allowedOrigin.
   */
  public String getAllowedOrigin() {
    Object ref = allowedOrigin_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      // The decoded String is cached only when the bytes are valid UTF-8, so invalid input keeps
      // its original bytes for re-encoding while callers still get a decoded string with
      // substitutions.
      if (bs.isValidUtf8()) {
        allowedOrigin_ = s;
      }
      return s;
    }
  }
  /**
   * <code>optional string allowedOrigin = 1;</code>
   * @return The bytes for allowedOrigin.
   */
  public ByteString
      getAllowedOriginBytes() {
    // The reverse conversion: a String is encoded once to UTF-8 and the ByteString replaces it, so
    // repeated calls reuse the same bytes.
    Object ref = allowedOrigin_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      allowedOrigin_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int ALLOWED_METHOD_FIELD_NUMBER = 2;
  com.google.protobuf.LazyStringList allowedMethod_;
  /**
   * <code>repeated string allowedMethod = 2;</code>
   * @return A list containing the allowedMethod.
   */
  public com.google.protobuf.ProtocolStringList
      getAllowedMethodList() {
    // Returns the stored list itself, which after construction is an unmodifiable view or the
    // EMPTY list.
    return allowedMethod_;
  }
  /**
   * <code>repeated string allowedMethod = 2;</code>
   * @return The count of allowedMethod.
   */
  public int getAllowedMethodCount() {
    return allowedMethod_.size();
  }
  /**
   * <code>repeated string allowedMethod = 2;</code>
   * @param index The index of the element to return.
   * @return The allowedMethod at the given index.
   */
  public String getAllowedMethod(int index) {
    return allowedMethod_.get(index);
  }
  /**
   * <code>repeated string allowedMethod = 2;</code>
   * @param index The index of the value to return.
   * @return The bytes of the allowedMethod at the given index.
   */
  public ByteString
      getAllowedMethodBytes(int index) {
    // Returns the element as bytes without forcing a String decode.
    return allowedMethod_.getByteString(index);
  }

  public static final int EXPOSE_HEADER_FIELD_NUMBER = 3;
  com.google.protobuf.LazyStringList exposeHeader_;
  /**
   * <code>repeated string exposeHeader = 3;</code>
   * @return A list containing the exposeHeader.
   */
  public com.google.protobuf.ProtocolStringList
      getExposeHeaderList() {
    return exposeHeader_;
  }
  /**
   * <code>repeated string exposeHeader = 3;</code>
   * @return The count of exposeHeader.
   */
  public int getExposeHeaderCount() {
    return exposeHeader_.size();
  }
  /**
   * <code>repeated string exposeHeader = 3;</code>
   * @param index The index of the element to return.
   * @return The exposeHeader at the given index.
   */
  public String getExposeHeader(int index) {
    return exposeHeader_.get(index);
  }
  /**
   * <code>repeated string exposeHeader = 3;</code>
   * @param index The index of the value to return.
   * @return The bytes of the exposeHeader at the given index.
   */
  public ByteString
      getExposeHeaderBytes(int index) {
    return exposeHeader_.getByteString(index);
  }

  public static final int ALLOWED_HEADER_FIELD_NUMBER = 4;
  com.google.protobuf.LazyStringList allowedHeader_;
  /**
   * <code>repeated string allowedHeader = 4;</code>
   * @return A list containing the allowedHeader.
   */
  public com.google.protobuf.ProtocolStringList
      getAllowedHeaderList() {
    return allowedHeader_;
  }
  /**
   * <code>repeated string allowedHeader = 4;</code>
   * @return The count of allowedHeader.
   */
  public int getAllowedHeaderCount() {
    return allowedHeader_.size();
  }
  /**
   * <code>repeated string allowedHeader = 4;</code>
   * @param index The index of the element to return.
   * @return The allowedHeader at the given index.
   */
  public String getAllowedHeader(int index) {
    return allowedHeader_.get(index);
  }
  /**
   * <code>repeated string allowedHeader = 4;</code>
   * @param index The index of the value to return.
   * @return The bytes of the allowedHeader at the given index.
   */
  public ByteString
      getAllowedHeaderBytes(int index) {
    return allowedHeader_.getByteString(index);
  }

  public static final int MAX_AGE_SECONDS_FIELD_NUMBER = 5;
  /**
   * Meaningful only when bit 0x2 is set; otherwise it stays at the int default of 0.
   */
  int maxAgeSeconds_;
  /**
   * <code>optional int32 maxAgeSeconds = 5;</code>
   * @return Whether the maxAgeSeconds field is set.
   */
  public boolean hasMaxAgeSeconds() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <code>optional int32 maxAgeSeconds = 5;</code>
   * @return The maxAgeSeconds.
   */
  public int getMaxAgeSeconds() {
    return maxAgeSeconds_;
  }

  /**
   * Cache for isInitialized: -1 not yet computed, 0 false, 1 true.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // No field in this message is required, so the check always succeeds and caches 1.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws java.io.IOException {
    // Fields are written in field-number order, and only set optional fields are written; empty
    // lists write nothing.
    if (((bitField0_ & 0x00000001) != 0)) {
      GeneratedMessageV3.writeString(output, 1, allowedOrigin_);
    }
    for (int i = 0; i < allowedMethod_.size(); i++) {
      // getRaw hands over whichever form is stored, String or ByteString, so writing does not
      // convert the cached element.
      GeneratedMessageV3.writeString(output, 2, allowedMethod_.getRaw(i));
    }
    for (int i = 0; i < exposeHeader_.size(); i++) {
      GeneratedMessageV3.writeString(output, 3, exposeHeader_.getRaw(i));
    }
    for (int i = 0; i < allowedHeader_.size(); i++) {
      GeneratedMessageV3.writeString(output, 4, allowedHeader_.getRaw(i));
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      output.writeInt32(5, maxAgeSeconds_);
    }
    // Unknown fields kept from parsing are written last, after the known fields.
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize is -1 until the first call; the message is immutable, so the first result stays
    // valid.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      size += GeneratedMessageV3.computeStringSize(1, allowedOrigin_);
    }
    {
      int dataSize = 0;
      for (int i = 0; i < allowedMethod_.size(); i++) {
        dataSize += computeStringSizeNoTag(allowedMethod_.getRaw(i));
      }
      size += dataSize;
      // Each element of fields 1 to 4 has a one-byte tag, since field numbers below 16 fit in one
      // tag byte; for ["GET","PUT"] each element costs 1 length byte plus 3 data bytes, giving
      // dataSize 8 plus 2 tag bytes, 10 bytes in all.
      size += 1 * getAllowedMethodList().size();
    }
    {
      int dataSize = 0;
      for (int i = 0; i < exposeHeader_.size(); i++) {
        dataSize += computeStringSizeNoTag(exposeHeader_.getRaw(i));
      }
      size += dataSize;
      size += 1 * getExposeHeaderList().size();
    }
    {
      int dataSize = 0;
      for (int i = 0; i < allowedHeader_.size(); i++) {
        dataSize += computeStringSizeNoTag(allowedHeader_.getRaw(i));
      }
      size += dataSize;
      size += 1 * getAllowedHeaderList().size();
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      // Counts the one-byte tag and the varint encoding of the value; a negative int32 takes 10
      // bytes as a varint.
      size += CodedOutputStream
        .computeInt32Size(5, maxAgeSeconds_);
    }
    // Unknown fields count toward the size because writeTo emits them too.
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof DIRBUCKETS$CORSRule)) {
      // Objects of other types are left to the superclass comparison rather than answered false
      // here.
      return super.equals(obj);
    }
    DIRBUCKETS$CORSRule other = (DIRBUCKETS$CORSRule) obj;

    // Presence is compared first, so an unset origin never equals an origin set to the empty
    // string.
    if (hasAllowedOrigin() != other.hasAllowedOrigin()) return false;
    if (hasAllowedOrigin()) {
      if (!getAllowedOrigin()
          .equals(other.getAllowedOrigin())) return false;
    }
    // Lists are compared element by element in order; an empty list equals another empty list
    // whatever object holds it.
    if (!getAllowedMethodList()
        .equals(other.getAllowedMethodList())) return false;
    if (!getExposeHeaderList()
        .equals(other.getExposeHeaderList())) return false;
    if (!getAllowedHeaderList()
        .equals(other.getAllowedHeaderList())) return false;
    if (hasMaxAgeSeconds() != other.hasMaxAgeSeconds()) return false;
    if (hasMaxAgeSeconds()) {
      if (getMaxAgeSeconds()
          != other.getMaxAgeSeconds()) return false;
    }
    // Two messages with the same known fields still differ if they kept different unknown fields.
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // 0 marks "not yet computed", so a hash that happens to come out as 0 is recomputed on every
    // call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Each present field mixes in its field number and then its value, so equal values in
    // different fields give different hashes; absent optional fields and empty lists add nothing,
    // which matches equals.
    int hash = 19;
    hash = (41 * hash) + getDescriptor().hashCode();
    if (hasAllowedOrigin()) {
      hash = (37 * hash) + ALLOWED_ORIGIN_FIELD_NUMBER;
      hash = (53 * hash) + getAllowedOrigin().hashCode();
    }
    if (getAllowedMethodCount() > 0) {
      hash = (37 * hash) + ALLOWED_METHOD_FIELD_NUMBER;
      hash = (53 * hash) + getAllowedMethodList().hashCode();
    }
    if (getExposeHeaderCount() > 0) {
      hash = (37 * hash) + EXPOSE_HEADER_FIELD_NUMBER;
      hash = (53 * hash) + getExposeHeaderList().hashCode();
    }
    if (getAllowedHeaderCount() > 0) {
      hash = (37 * hash) + ALLOWED_HEADER_FIELD_NUMBER;
      hash = (53 * hash) + getAllowedHeaderList().hashCode();
    }
    if (hasMaxAgeSeconds()) {
      hash = (37 * hash) + MAX_AGE_SECONDS_FIELD_NUMBER;
      hash = (53 * hash) + getMaxAgeSeconds();
    }
    // Unknown fields are mixed in last, in line with equals comparing them.
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static DIRBUCKETS$CORSRule parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    // Every byte-based parseFrom overload delegates to PARSER, and the optional registry resolves
    // extensions.
    return (DIRBUCKETS$CORSRule) PARSER.parseFrom(data);
  }
  public static DIRBUCKETS$CORSRule parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (DIRBUCKETS$CORSRule) PARSER.parseFrom(data, extensionRegistry);
  }
  public static DIRBUCKETS$CORSRule parseFrom(ByteString data)
      throws InvalidProtocolBufferException {
    return (DIRBUCKETS$CORSRule) PARSER.parseFrom(data);
  }
  public static DIRBUCKETS$CORSRule parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (DIRBUCKETS$CORSRule) PARSER.parseFrom(data, extensionRegistry);
  }
  public static DIRBUCKETS$CORSRule parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return (DIRBUCKETS$CORSRule) PARSER.parseFrom(data);
  }
  public static DIRBUCKETS$CORSRule parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return (DIRBUCKETS$CORSRule) PARSER.parseFrom(data, extensionRegistry);
  }
  public static DIRBUCKETS$CORSRule parseFrom(InputStream input)
      throws IOException {
    // The stream overloads go through parseWithIOException so that ordinary I/O errors reach the
    // caller as IOException.
    return (DIRBUCKETS$CORSRule) GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static DIRBUCKETS$CORSRule parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return (DIRBUCKETS$CORSRule) GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads a varint length prefix first and then exactly that many bytes as one message, so several
   * messages can follow each other on one stream.
   */
  public static DIRBUCKETS$CORSRule parseDelimitedFrom(InputStream input)
      throws IOException {
    return (DIRBUCKETS$CORSRule) GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static DIRBUCKETS$CORSRule parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return (DIRBUCKETS$CORSRule) GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static DIRBUCKETS$CORSRule parseFrom(
      CodedInputStream input)
      throws IOException {
    return (DIRBUCKETS$CORSRule) GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static DIRBUCKETS$CORSRule parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return (DIRBUCKETS$CORSRule) GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public DIRBUCKETS$CORSRule$Builder newBuilderForType() { return newBuilder(); }
  public static DIRBUCKETS$CORSRule$Builder newBuilder() {
    // Starting from the default instance gives an empty builder.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static DIRBUCKETS$CORSRule$Builder newBuilder(DIRBUCKETS$CORSRule prototype) {
    // Copies the prototype's set fields into the empty builder, so the prototype itself is never
    // changed.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public DIRBUCKETS$CORSRule$Builder toBuilder() {
    // The default instance has nothing to copy, so it skips mergeFrom and returns a plain new
    // builder.
    return this == DEFAULT_INSTANCE
        ? new DIRBUCKETS$CORSRule$Builder() : new DIRBUCKETS$CORSRule$Builder().mergeFrom(this);
  }

  @Override
  protected DIRBUCKETS$CORSRule$Builder newBuilderForType(
      BuilderParent parent) {
    // Used when this message is nested inside another builder; the parent is told about changes
    // made through this builder.
    DIRBUCKETS$CORSRule$Builder builder = new DIRBUCKETS$CORSRule$Builder(parent);
    return builder;
  }

  // @@protoc_insertion_point(class_scope:peldavik.dir.CORSRule)
  private static final DIRBUCKETS$CORSRule DEFAULT_INSTANCE;
  static {
    // Built through the no-argument constructor, so it has no fields set and empty lists;
    // getDefaultInstance, newBuilder and getDefaultInstanceForType all share this one object.
    DEFAULT_INSTANCE = new DIRBUCKETS$CORSRule();
  }

  public static DIRBUCKETS$CORSRule getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * One shared parser instance serves every parseFrom overload as well as parser() and
   * getParserForType().
   */
  public static final Parser
      PARSER = new cK();

  public static Parser parser() {
    return PARSER;
  }

  @Override
  public Parser getParserForType() {
    return PARSER;
  }

  @Override
  public DIRBUCKETS$CORSRule getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
