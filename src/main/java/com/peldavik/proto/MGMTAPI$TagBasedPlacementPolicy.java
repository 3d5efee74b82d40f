/*
 * Defines an immutable protobuf message describing a tag-based placement policy. It holds a list
 * of required tags, a list of forbidden tags, an optional flag to soften the tag requirements and
 * an optional automatic-constraints enum. Instances come from a builder or from the stream-reading
 * constructor, and the static parseFrom overloads route through PARSER. The presence bits in
 * bitField0_ are shared by the has-methods, writeTo, getSerializedSize, equals and hashCode.
 * Serialized size and hash code are cached on first use, which only works because no field changes
 * after construction.
 */
package com.peldavik.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.InputStream;
import java.nio.ByteBuffer;

public final class MGMTAPI$TagBasedPlacementPolicy
    extends GeneratedMessageV3
    implements
    MGMTAPI$TagBasedPlacementPolicyOrBuilder {
  private static final long serialVersionUID = 0L;
  /**
   * Presence bits for the optional fields: 0x1 marks soften_tag_requirements and 0x2 marks
   * automatic_constraints. The repeated fields have no bit; an empty list means nothing was set.
   */
  int bitField0_;
  // Use MGMTAPI$TagBasedPlacementPolicy.newBuilder() to construct.
  MGMTAPI$TagBasedPlacementPolicy(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }
  /**
   * Sets the defaults: the shared empty immutable lists and enum number 0. DEFAULT_INSTANCE and
   * newInstance use this, and the parsing constructor calls it first, so any field missing from
   * the input keeps these values.
   */
  private MGMTAPI$TagBasedPlacementPolicy() {
    requiredTag_ = com.google.protobuf.LazyStringArrayList.EMPTY;
    forbiddenTag_ = com.google.protobuf.LazyStringArrayList.EMPTY;
    automaticConstraints_ = 0;
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    return new MGMTAPI$TagBasedPlacementPolicy();
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  /**
   * Reads tags until it gets tag 0, which marks the end of input, or until parseUnknownField
   * returns false. Each tag is the field number shifted left by 3, ORed with the wire type. So 10
   * is (1<<3)|2, a length-delimited field 1; 18 is field 2; 24 is (3<<3)|0, a varint field 3; and
   * 32 is field 4.
   */
  MGMTAPI$TagBasedPlacementPolicy(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    // A null registry is rejected before any input is read.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Local bits recording which repeated field has swapped its shared EMPTY list for a fresh
    // mutable one (0x1 required, 0x2 forbidden). They are separate from bitField0_ and exist only
    // while parsing.
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          case 10: {
            com.google.protobuf.ByteString bs = input.readBytes();
            // On the first occurrence the shared EMPTY list is replaced, since it must not be
            // modified; later occurrences append to the new list. The raw bytes are stored, and
            // LazyStringArrayList decodes them to a String when the element is read.
            if (!((mutable_bitField0_ & 0x00000001) != 0)) {
              requiredTag_ = new com.google.protobuf.LazyStringArrayList();
              mutable_bitField0_ |= 0x00000001;
            }
            requiredTag_.add(bs);
            break;
          }
          case 18: {
            com.google.protobuf.ByteString bs = input.readBytes();
            if (!((mutable_bitField0_ & 0x00000002) != 0)) {
              forbiddenTag_ = new com.google.protobuf.LazyStringArrayList();
              mutable_bitField0_ |= 0x00000002;
            }
            forbiddenTag_.add(bs);
            break;
          }
          case 24: {
            bitField0_ |= 0x00000001;
            softenTagRequirements_ = input.readBool();
            break;
          }
          case 32: {
            // Looks up the wire number as an enum constant; valueOf returns null when the number
            // has no constant.
            int rawValue = input.readEnum();
              @SuppressWarnings("deprecation")
            MGMTAPI$TagBasedPlacementPolicy$AutomaticConstraints value = MGMTAPI$TagBasedPlacementPolicy$AutomaticConstraints.valueOf(rawValue);
            // An unrecognised number is kept as unknown varint field 4, so it is written back out
            // by writeTo. No presence bit is set, so hasAutomaticConstraints stays false.
            if (value == null) {
              unknownFields.mergeVarintField(4, rawValue);
            } else {
              bitField0_ |= 0x00000002;
              automaticConstraints_ = rawValue;
            }
            break;
          }
          default: {
            // Any other tag is stored in unknownFields. Parsing stops if this call reports false.
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaches the partly built message to the exception so callers can see what was read before
      // the failure.
      throw e.setUnfinishedMessage(this);
    } catch (java.io.IOException e) {
      throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
    } finally {
      // Runs on both success and failure. Only the lists that were replaced need freezing into
      // read-only views; the untouched ones are still the immutable EMPTY list.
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
  public static final com.google.protobuf.Descriptors.Descriptor
      getDescriptor() {
    return MGMTAPI.internal_static_peldavik_json_TagBasedPlacementPolicy_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return MGMTAPI.internal_static_peldavik_json_TagBasedPlacementPolicy_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            MGMTAPI$TagBasedPlacementPolicy.class, MGMTAPI$TagBasedPlacementPolicy$Builder.class);
  }

  public static final int REQUIRED_TAG_FIELD_NUMBER = 1;
  /**
   * Holds either raw ByteStrings from parsing or Strings, decoded on demand. After construction it
   * is a read-only view or EMPTY.
   */
  com.google.protobuf.LazyStringList requiredTag_;
  /**
   * <code>repeated string required_tag = 1;</code>
   */
  @Override
  public com.google.protobuf.ProtocolStringList
      getRequiredTagList() {
    return requiredTag_;
  }
  /**
   * <code>repeated string required_tag = 1;</code>
   */
  @Override
  public int getRequiredTagCount() {
    return requiredTag_.size();
  }
  /**
   * <code>repeated string required_tag = 1;</code>
   */
  @Override
  public String getRequiredTag(int index) {
    // An index outside 0 to getRequiredTagCount() minus 1 throws from the list's get.
    return requiredTag_.get(index);
  }
  /**
   * <code>repeated string required_tag = 1;</code>
   */
  @Override
  public com.google.protobuf.ByteString
      getRequiredTagBytes(int index) {
    // Returns the UTF-8 bytes of the element, which avoids decoding when the element is still
    // stored raw.
    return requiredTag_.getByteString(index);
  }

  public static final int FORBIDDEN_TAG_FIELD_NUMBER = 2;
  com.google.protobuf.LazyStringList forbiddenTag_;
  /**
   * <code>repeated string forbidden_tag = 2;</code>
   */
  @Override
  public com.google.protobuf.ProtocolStringList
      getForbiddenTagList() {
    return forbiddenTag_;
  }
  /**
   * <code>repeated string forbidden_tag = 2;</code>
   */
  @Override
  public int getForbiddenTagCount() {
    return forbiddenTag_.size();
  }
  /**
   * <code>repeated string forbidden_tag = 2;</code>
   */
  @Override
  public String getForbiddenTag(int index) {
    return forbiddenTag_.get(index);
  }
  /**
   * <code>repeated string forbidden_tag = 2;</code>
   */
  @Override
  public com.google.protobuf.ByteString
      getForbiddenTagBytes(int index) {
    return forbiddenTag_.getByteString(index);
  }

  public static final int SOFTEN_TAG_REQUIREMENTS_FIELD_NUMBER = 3;
  boolean softenTagRequirements_;
  /**
   * <code>optional bool soften_tag_requirements = 3;</code>
   */
  @Override
  public boolean hasSoftenTagRequirements() {
    // True only if field 3 was present, even when its value is false; getSoftenTagRequirements
    // cannot tell those cases apart.
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <code>optional bool soften_tag_requirements = 3;</code>
   */
  @Override
  public boolean getSoftenTagRequirements() {
    return softenTagRequirements_;
  }

  public static final int AUTOMATIC_CONSTRAINTS_FIELD_NUMBER = 4;
  int automaticConstraints_;
  /**
   * <code>optional .peldavik.json.TagBasedPlacementPolicy.AutomaticConstraints automatic_constraints = 4;</code>
   */
  @Override
  public boolean hasAutomaticConstraints() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <code>optional .peldavik.json.TagBasedPlacementPolicy.AutomaticConstraints automatic_constraints = 4;</code>
   */
  @Override
  public MGMTAPI$TagBasedPlacementPolicy$AutomaticConstraints getAutomaticConstraints() {
    // Maps the stored number to a constant and falls back to NONE when there is no match.
    @SuppressWarnings("deprecation")
    MGMTAPI$TagBasedPlacementPolicy$AutomaticConstraints result = MGMTAPI$TagBasedPlacementPolicy$AutomaticConstraints.valueOf(automaticConstraints_);
    return result == null ? MGMTAPI$TagBasedPlacementPolicy$AutomaticConstraints.NONE : result;
  }

  /**
   * Caches the check: -1 means not yet computed, 1 true, 0 false. Nothing here ever stores 0, so
   * the method always returns true.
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
                      throws java.io.IOException {
    // Fields are written in ascending field-number order, followed by unknown fields. getRaw
    // passes the stored ByteString or String as is, so elements are not decoded just to be
    // written.
    for (int i = 0; i < requiredTag_.size(); i++) {
      GeneratedMessageV3.writeString(output, 1, requiredTag_.getRaw(i));
    }
    for (int i = 0; i < forbiddenTag_.size(); i++) {
      GeneratedMessageV3.writeString(output, 2, forbiddenTag_.getRaw(i));
    }
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeBool(3, softenTagRequirements_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      output.writeEnum(4, automaticConstraints_);
    }
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // -1 means not yet computed.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    {
      int dataSize = 0;
      for (int i = 0; i < requiredTag_.size(); i++) {
        dataSize += computeStringSizeNoTag(requiredTag_.getRaw(i));
      }
      size += dataSize;
      // Each element's tag for field 1 fits in one byte, hence one extra byte per element. For
      // tags "a" and "bc", the data sizes are 1+1 and 1+2 (length prefix plus bytes), which gives
      // 5, and two tag bytes bring the total to 7.
      size += 1 * getRequiredTagList().size();
    }
    {
      int dataSize = 0;
      for (int i = 0; i < forbiddenTag_.size(); i++) {
        dataSize += computeStringSizeNoTag(forbiddenTag_.getRaw(i));
      }
      size += dataSize;
      // Same counting as the required tags, with field 2's one-byte tag per element.
      size += 1 * getForbiddenTagList().size();
    }
    if (((bitField0_ & 0x00000001) != 0)) {
      size += CodedOutputStream
        .computeBoolSize(3, softenTagRequirements_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += CodedOutputStream
        .computeEnumSize(4, automaticConstraints_);
    }
    // Unknown fields, including unrecognised enum numbers, count toward the size because writeTo
    // emits them.
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    // Objects of other types are handed to the superclass comparison.
    if (!(obj instanceof MGMTAPI$TagBasedPlacementPolicy)) {
      return super.equals(obj);
    }
    MGMTAPI$TagBasedPlacementPolicy other = (MGMTAPI$TagBasedPlacementPolicy) obj;

    if (!getRequiredTagList()
        .equals(other.getRequiredTagList())) return false;
    if (!getForbiddenTagList()
        .equals(other.getForbiddenTagList())) return false;
    // Presence must match first. The values are compared only when both messages have the field,
    // so an absent field never matches a present false.
    if (hasSoftenTagRequirements() != other.hasSoftenTagRequirements()) return false;
    if (hasSoftenTagRequirements()) {
      if (getSoftenTagRequirements()
          != other.getSoftenTagRequirements()) return false;
    }
    if (hasAutomaticConstraints() != other.hasAutomaticConstraints()) return false;
    if (hasAutomaticConstraints()) {
      // Compares raw numbers rather than constants, so stored values that getAutomaticConstraints
      // would both report as NONE can still differ.
      if (automaticConstraints_ != other.automaticConstraints_) return false;
    }
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // 0 means not yet computed, so a hash that works out to exactly 0 is recomputed on every call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 19;
    hash = (41 * hash) + getDescriptor().hashCode();
    // Empty lists and absent optional fields add nothing. This keeps equal messages hashing
    // equally whether a field was omitted or set empty.
    if (getRequiredTagCount() > 0) {
      hash = (37 * hash) + REQUIRED_TAG_FIELD_NUMBER;
      hash = (53 * hash) + getRequiredTagList().hashCode();
    }
    if (getForbiddenTagCount() > 0) {
      hash = (37 * hash) + FORBIDDEN_TAG_FIELD_NUMBER;
      hash = (53 * hash) + getForbiddenTagList().hashCode();
    }
    if (hasSoftenTagRequirements()) {
      hash = (37 * hash) + SOFTEN_TAG_REQUIREMENTS_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashBoolean(
          getSoftenTagRequirements());
    }
    if (hasAutomaticConstraints()) {
      hash = (37 * hash) + AUTOMATIC_CONSTRAINTS_FIELD_NUMBER;
      // The raw enum number is mixed in, consistent with equals comparing raw numbers.
      hash = (53 * hash) + automaticConstraints_;
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Each parseFrom overload delegates to PARSER, which throws InvalidProtocolBufferException on
   * malformed input.
   */
  public static MGMTAPI$TagBasedPlacementPolicy parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MGMTAPI$TagBasedPlacementPolicy parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MGMTAPI$TagBasedPlacementPolicy parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MGMTAPI$TagBasedPlacementPolicy parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MGMTAPI$TagBasedPlacementPolicy parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MGMTAPI$TagBasedPlacementPolicy parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * Stream variants declare IOException because reading from the stream itself can fail.
   */
  public static MGMTAPI$TagBasedPlacementPolicy parseFrom(InputStream input)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static MGMTAPI$TagBasedPlacementPolicy parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads a varint length prefix first and then exactly that many bytes, so several messages can
   * sit back to back in one stream.
   */
  public static MGMTAPI$TagBasedPlacementPolicy parseDelimitedFrom(InputStream input)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static MGMTAPI$TagBasedPlacementPolicy parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static MGMTAPI$TagBasedPlacementPolicy parseFrom(
      CodedInputStream input)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static MGMTAPI$TagBasedPlacementPolicy parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public MGMTAPI$TagBasedPlacementPolicy$Builder newBuilderForType() { return newBuilder(); }
  public static MGMTAPI$TagBasedPlacementPolicy$Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static MGMTAPI$TagBasedPlacementPolicy$Builder newBuilder(MGMTAPI$TagBasedPlacementPolicy prototype) {
    // Starts from an empty builder and merges the prototype's fields into it.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public MGMTAPI$TagBasedPlacementPolicy$Builder toBuilder() {
    // The default instance holds nothing to copy, so it skips the merge.
    return this == DEFAULT_INSTANCE
        ? new MGMTAPI$TagBasedPlacementPolicy$Builder() : new MGMTAPI$TagBasedPlacementPolicy$Builder().mergeFrom(this);
  }

  @Override
  protected MGMTAPI$TagBasedPlacementPolicy$Builder newBuilderForType(
      BuilderParent parent) {
    // The parent builder passed in here receives change notifications when this message is edited
    // as a nested field.
    MGMTAPI$TagBasedPlacementPolicy$Builder builder = new MGMTAPI$TagBasedPlacementPolicy$Builder(parent);
    return builder;
  }

  /**
   * Created once in the static initialiser with the default constructor. It is returned by
   * getDefaultInstance and getDefaultInstanceForType, and toBuilder checks for it by identity.
   */
  private static final MGMTAPI$TagBasedPlacementPolicy DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new MGMTAPI$TagBasedPlacementPolicy();
  }

  public static MGMTAPI$TagBasedPlacementPolicy getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Shared parser used by every parseFrom and parseDelimitedFrom overload in this class, and
   * returned by parser() and getParserForType().
   */
  public static final Parser<MGMTAPI$TagBasedPlacementPolicy>
      PARSER = new TagBasedPlacementPolicyParser();

  public static Parser<MGMTAPI$TagBasedPlacementPolicy> parser() {
    return PARSER;
  }

  @Override
  public Parser<MGMTAPI$TagBasedPlacementPolicy> getParserForType() {
    return PARSER;
  }

  @Override
  public MGMTAPI$TagBasedPlacementPolicy getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
