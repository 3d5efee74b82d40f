/*
 * Holds two independent repeated string fields, field 1 and field 2, as an immutable protobuf
 * message and moves them to and from the wire format. Every parse entry point goes through PARSER
 * into the parsing constructor, which sorts each incoming string into a list by its tag and
 * freezes both lists at the end. writeTo and getSerializedSize walk the lists in the same fixed
 * order: all of field 1, then all of field 2, then any unknown fields kept from parsing. Builders
 * come from newBuilder or toBuilder, and DEFAULT_INSTANCE is the shared empty message. Size, hash
 * and initialization results are cached per instance once computed.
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

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Protobuf type {@code peldavik.json.DeviceGroup.TagGroup}
 */
public final class MGMTAPI$DeviceGroup$TagGroup extends GeneratedMessageV3 implements
    MGMTAPI$DeviceGroup$TagGroupOrBuilder {
  private static final long serialVersionUID = 0L;
  // Use TagGroup.newBuilder() to construct.
  MGMTAPI$DeviceGroup$TagGroup(GeneratedMessageV3$Builder<?> builder) {
    super(builder);
  }
  /**
   * Both fields start on the shared empty list; the parser gives each field its own list,
   * separately, before adding to it.
   */
  private MGMTAPI$DeviceGroup$TagGroup() {
    requiredTag_ = LazyStringArrayList.EMPTY;
    forbiddenTag_ = LazyStringArrayList.EMPTY;
  }

  /**
   * The protobuf runtime calls this hook to get a blank instance with both lists empty.
   */
  @Override
  protected Object newInstance(
      GeneratedMessageV3$UnusedPrivateParameter unused) {
    return new MGMTAPI$DeviceGroup$TagGroup();
  }

  /**
   * Returns the records with unrecognised tags kept by the parsing constructor; writeTo emits them
   * again after both lists.
   */
  @Override
  public final UnknownFieldSet getUnknownFields() {
    return this.unknownFields;
  }
  /**
   * Parsing constructor, reached through PARSER: it loops over tags until end of input or an
   * end-group tag, filling the two lists and keeping everything else as unknown fields.
   */
  MGMTAPI$DeviceGroup$TagGroup(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    // A null registry fails with NullPointerException before any input is consumed.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Two flags in one int: 0x1 for requiredTag_ and 0x2 for forbiddenTag_, each set when that
    // field gets its own mutable list. A message with only field-2 records leaves 0x1 clear, and
    // requiredTag_ stays on the shared empty list.
    int mutable_bitField0_ = 0;
    UnknownFieldSet$Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // A tag of 0 means the input is exhausted and ends the loop normally.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          // Tag 10 is field 1 with wire type 2 (1 << 3 | 2 = 10); the length-prefixed bytes are
          // kept undecoded until a getter needs a String.
          case 10: {
            ByteString bs = input.readBytes();
            if (!((mutable_bitField0_ & 0x00000001) != 0)) {
              requiredTag_ = new LazyStringArrayList();
              mutable_bitField0_ |= 0x00000001;
            }
            requiredTag_.add(bs);
            break;
          }
          // Tag 18 is field 2 with wire type 2 (2 << 3 | 2 = 18). Records of the two fields may
          // arrive interleaved, and each goes to its own list in arrival order: input 1:x, 2:y,
          // 1:z gives requiredTag_ [x, z] and forbiddenTag_ [y].
          case 18: {
            ByteString bs = input.readBytes();
            if (!((mutable_bitField0_ & 0x00000002) != 0)) {
              forbiddenTag_ = new LazyStringArrayList();
              mutable_bitField0_ |= 0x00000002;
            }
            forbiddenTag_.add(bs);
            break;
          }
          default: {
            // Unrecognised tags are stored in unknownFields; a false return marks an end-group
            // tag, which ends this message.
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // The partial message goes with the exception, so callers can inspect what was read before
      // the error.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      // Other I/O failures are wrapped, so callers deal with a single exception type.
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // Runs even when parsing fails; each replaced list is frozen according to its own bit, and a
      // field never seen keeps the shared empty list.
      if (((mutable_bitField0_ & 0x00000001) != 0)) {
        requiredTag_ = requiredTag_.getUnmodifiableView();
      }
      if (((mutable_bitField0_ & 0x00000002) != 0)) {
        forbiddenTag_ = forbiddenTag_.getUnmodifiableView();
      }
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  /**
   * Schema descriptor kept as a static in MGMTAPI; hashCode folds its hash in first.
   */
  public static final Descriptors$Descriptor
      getDescriptor() {
    return MGMTAPI.internal_static_peldavik_json_DeviceGroup_TagGroup_descriptor;
  }

  /**
   * Reflective access to both fields is bound to this class and its Builder on first use; later
   * calls reuse the same table.
   */
  @Override
  protected GeneratedMessageV3$FieldAccessorTable
      internalGetFieldAccessorTable() {
    return MGMTAPI.internal_static_peldavik_json_DeviceGroup_TagGroup_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            MGMTAPI$DeviceGroup$TagGroup.class, MGMTAPI$DeviceGroup$TagGroup$Builder.class);
  }

  public static final int REQUIRED_TAG_FIELD_NUMBER = 1;
  /**
   * Values of field 1; after parsing, an unmodifiable view whose elements may be stored as String
   * or ByteString.
   */
  LazyStringList requiredTag_;
  /**
   * <code>repeated string required_tag = 1;</code>
   * @return A list containing the requiredTag.
   */
  public ProtocolStringList
      getRequiredTagList() {
    // Returns the field itself, not a copy, so the count and index getters see the same elements.
    return requiredTag_;
  }
  /**
   * <code>repeated string required_tag = 1;</code>
   * @return The count of requiredTag.
   */
  public int getRequiredTagCount() {
    return requiredTag_.size();
  }
  /**
   * <code>repeated string required_tag = 1;</code>
   * @param index The index of the element to return.
   * @return The requiredTag at the given index.
   */
  public String getRequiredTag(int index) {
    // Decodes the element as UTF-8 on access; an index outside 0 to count-1 throws from the list.
    return requiredTag_.get(index);
  }
  /**
   * <code>repeated string required_tag = 1;</code>
   * @param index The index of the value to return.
   * @return The bytes of the requiredTag at the given index.
   */
  public ByteString
      getRequiredTagBytes(int index) {
    // Gives the element's UTF-8 bytes without going through String.
    return requiredTag_.getByteString(index);
  }

  public static final int FORBIDDEN_TAG_FIELD_NUMBER = 2;
  /**
   * Values of field 2, kept and frozen exactly like requiredTag_ but tracked by bit 0x2 during
   * parsing.
   */
  LazyStringList forbiddenTag_;
  /**
   * <code>repeated string forbidden_tag = 2;</code>
   * @return A list containing the forbiddenTag.
   */
  public ProtocolStringList
      getForbiddenTagList() {
    return forbiddenTag_;
  }
  /**
   * <code>repeated string forbidden_tag = 2;</code>
   * @return The count of forbiddenTag.
   */
  public int getForbiddenTagCount() {
    return forbiddenTag_.size();
  }
  /**
   * <code>repeated string forbidden_tag = 2;</code>
   * @param index The index of the element to return.
   * @return The forbiddenTag at the given index.
   */
  public String getForbiddenTag(int index) {
    // Same access rules as getRequiredTag: decoded on access, and an out-of-range index throws.
    return forbiddenTag_.get(index);
  }
  /**
   * <code>repeated string forbidden_tag = 2;</code>
   * @param index The index of the value to return.
   * @return The bytes of the forbiddenTag at the given index.
   */
  public ByteString
      getForbiddenTagBytes(int index) {
    return forbiddenTag_.getByteString(index);
  }

  /**
   * -1 means not yet computed, 1 means true and 0 means false.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // Neither field is checked, so the first call caches 1 and every call returns true.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
      throws IOException {
    // All of field 1 is written before field 2, so interleaved input comes back grouped: 1:x, 2:y,
    // 1:z is rewritten as 1:x, 1:z, 2:y, which parses back to an equal message.
    for (int i = 0; i < requiredTag_.size(); i++) {
      GeneratedMessageV3.writeString(output, 1, requiredTag_.getRaw(i));
    }
    for (int i = 0; i < forbiddenTag_.size(); i++) {
      GeneratedMessageV3.writeString(output, 2, forbiddenTag_.getRaw(i));
    }
    // Unknown fields go last, after both known fields.
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // -1 marks the size as not yet computed; the cached value is valid because the message never
    // changes.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    {
      int dataSize = 0;
      for (int i = 0; i < requiredTag_.size(); i++) {
        // Each element costs its length varint plus its UTF-8 bytes, so "bc" counts 1 + 2 = 3.
        dataSize += computeStringSizeNoTag(requiredTag_.getRaw(i));
      }
      size += dataSize;
      // One tag byte per element, since tag 10 fits in a single varint byte.
      size += 1 * getRequiredTagList().size();
    }
    {
      int dataSize = 0;
      for (int i = 0; i < forbiddenTag_.size(); i++) {
        dataSize += computeStringSizeNoTag(forbiddenTag_.getRaw(i));
      }
      size += dataSize;
      // Tag 18 also fits in one byte. Worked total: requiredTag_ [a] gives (1+1)+1 = 3 and
      // forbiddenTag_ [bc, d] gives (1+2)+(1+1)+2 = 7, so 10 bytes before unknown fields.
      size += 1 * getForbiddenTagList().size();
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
    // Objects of another type fall back to the base-class comparison.
    if (!(obj instanceof MGMTAPI$DeviceGroup$TagGroup)) {
      return super.equals(obj);
    }
    MGMTAPI$DeviceGroup$TagGroup other = (MGMTAPI$DeviceGroup$TagGroup) obj;

    // Each list is compared in order on its own; moving a value from one list to the other makes
    // the messages unequal even though the combined strings match.
    if (!getRequiredTagList()
        .equals(other.getRequiredTagList())) return false;
    if (!getForbiddenTagList()
        .equals(other.getForbiddenTagList())) return false;
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // 0 means not yet computed; a real hash of 0 is simply recomputed each time.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    // Each non-empty list mixes in its own field number before its contents, so the same strings
    // in field 1 or field 2 feed different inputs into the hash; empty lists add nothing.
    if (getRequiredTagCount() > 0) {
      hash = (37 * hash) + REQUIRED_TAG_FIELD_NUMBER;
      hash = (53 * hash) + getRequiredTagList().hashCode();
    }
    if (getForbiddenTagCount() > 0) {
      hash = (37 * hash) + FORBIDDEN_TAG_FIELD_NUMBER;
      hash = (53 * hash) + getForbiddenTagList().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * The byte-based parseFrom overloads delegate to PARSER, which runs the parsing constructor and
   * then checks initialization; bad input raises InvalidProtocolBufferException.
   */
  public static MGMTAPI$DeviceGroup$TagGroup parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MGMTAPI$DeviceGroup$TagGroup parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MGMTAPI$DeviceGroup$TagGroup parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MGMTAPI$DeviceGroup$TagGroup parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MGMTAPI$DeviceGroup$TagGroup parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MGMTAPI$DeviceGroup$TagGroup parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * The stream overloads use parseWithIOException, so plain I/O errors surface as IOException,
   * unwrapped.
   */
  public static MGMTAPI$DeviceGroup$TagGroup parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static MGMTAPI$DeviceGroup$TagGroup parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads a varint length prefix and parses only that many bytes, so consecutive messages can
   * share one stream; it returns null if the stream is already at its end.
   */
  public static MGMTAPI$DeviceGroup$TagGroup parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static MGMTAPI$DeviceGroup$TagGroup parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static MGMTAPI$DeviceGroup$TagGroup parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static MGMTAPI$DeviceGroup$TagGroup parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public MGMTAPI$DeviceGroup$TagGroup$Builder newBuilderForType() { return newBuilder(); }
  /**
   * Starts from the default instance, which toBuilder turns into a fresh empty builder.
   */
  public static MGMTAPI$DeviceGroup$TagGroup$Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static MGMTAPI$DeviceGroup$TagGroup$Builder newBuilder(MGMTAPI$DeviceGroup$TagGroup prototype) {
    // Merges the prototype into a fresh empty builder, so the builder starts with both of its
    // lists and its unknown fields.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public MGMTAPI$DeviceGroup$TagGroup$Builder toBuilder() {
    // The default instance has nothing to copy, so mergeFrom is skipped for it.
    return this == DEFAULT_INSTANCE
        ? new MGMTAPI$DeviceGroup$TagGroup$Builder() : new MGMTAPI$DeviceGroup$TagGroup$Builder().mergeFrom(this);
  }

  @Override
  protected MGMTAPI$DeviceGroup$TagGroup$Builder newBuilderForType(
      GeneratedMessageV3$BuilderParent parent) {
    // This builder is tied to a parent, so its changes can be reported to an enclosing builder.
    MGMTAPI$DeviceGroup$TagGroup$Builder builder = new MGMTAPI$DeviceGroup$TagGroup$Builder(parent);
    return builder;
  }

  // @@protoc_insertion_point(class_scope:peldavik.json.DeviceGroup.TagGroup)
  private static final MGMTAPI$DeviceGroup$TagGroup DEFAULT_INSTANCE;
  static {
    // Created once, when the class loads; each request for an empty TagGroup returns this same
    // object.
    DEFAULT_INSTANCE = new MGMTAPI$DeviceGroup$TagGroup();
  }

  public static MGMTAPI$DeviceGroup$TagGroup getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * The single parser used by all parse methods; parsePartialFrom skips the initialization check,
   * which the inherited parseFrom methods add.
   */
  public static final Parser<MGMTAPI$DeviceGroup$TagGroup>
      PARSER = new AbstractParser<MGMTAPI$DeviceGroup$TagGroup>() {
    @Override
    public MGMTAPI$DeviceGroup$TagGroup parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return new MGMTAPI$DeviceGroup$TagGroup(input, extensionRegistry);
    }
  };

  public static Parser<MGMTAPI$DeviceGroup$TagGroup> parser() {
    return PARSER;
  }

  @Override
  public Parser<MGMTAPI$DeviceGroup$TagGroup> getParserForType() {
    return PARSER;
  }

  @Override
  public MGMTAPI$DeviceGroup$TagGroup getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
