/*
 * Holds one protobuf message with an optional enum `type` (field 1), a repeated string `subjectId`
 * list (field 2) and an optional enum `deviceType` (field 3). Bytes come in through the static
 * `parseFrom` methods, which pass them to `PARSER`. The stream constructor reads tags, fills the
 * fields, records which enums are present in `bitField0_`, and finally freezes the list and the
 * unknown fields. `writeTo` and `getSerializedSize` emit only the present fields, in field-number
 * order, followed by any unknown fields. Size and hash are cached after their first computation
 * because the fields do not change after construction.
 */
package com.peldavik.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.LazyStringList;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolStringList;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;

// List of subjects of same kind.
public  final class MGMTAPI$SubjectList extends
    GeneratedMessageV3 implements
    MGMTAPI$SubjectListOrBuilder {
private static final long serialVersionUID = 0L;
  // Use SubjectList.newBuilder() to construct.
  MGMTAPI$SubjectList(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }
  /**
   * Sets the empty defaults: both enum numbers are 0 and the list is the shared empty list.
   * `DEFAULT_INSTANCE`, `newInstance` and the stream constructor (through `this()`) all start from
   * this state.
   */
  private MGMTAPI$SubjectList() {
    type_ = 0;
    subjectId_ = LazyStringArrayList.EMPTY;
    deviceType_ = 0;
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    return new MGMTAPI$SubjectList();
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    return unknownFields;
  }
  MGMTAPI$SubjectList(
      CodedInputStream is,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    // A null registry is rejected before any input is read.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Bit 0x2 of this local mask records whether `subjectId_` has been swapped for a fresh list.
    // The shared empty default must never be appended to. This bit is separate from bit 0x2 of
    // `bitField0_`.
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // A tag is the field number shifted left by three, OR'd with the wire type. 0 means end of
        // input, 8 is field 1 as a varint, 18 is field 2 length-delimited (2<<3|2) and 24 is field
        // 3 as a varint.
        int tag = is.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          default: {
            // Tags not handled below are kept in `unknownFields`. A false return, such as on an
            // end-group tag, stops the loop.
            if (!parseUnknownField(
                is, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
          case 8: {
            int rawValue = is.readEnum();
            @SuppressWarnings("deprecation")
            MGMTAPI$SubjectList$Type value = MGMTAPI$SubjectList$Type.valueOf(rawValue);
            // A number with no `Type` constant is not dropped. It is stored as varint field 1
            // among the unknown fields, so `hasType` stays false but the value is still written
            // back out by `writeTo`.
            if (value == null) {
              unknownFields.mergeVarintField(1, rawValue);
            } else {
              bitField0_ |= 0x00000001;
              type_ = rawValue;
            }
            break;
          }
          case 18: {
            ByteString bs = is.readBytes();
            // The first subject id allocates a new list and later ones append to it. Duplicates
            // and their order are kept as they arrive.
            if (!((mutable_bitField0_ & 0x00000002) != 0)) {
              subjectId_ = new LazyStringArrayList();
              mutable_bitField0_ |= 0x00000002;
            }
            subjectId_.add(bs);
            break;
          }
          case 24: {
            int rawValue = is.readEnum();
            @SuppressWarnings("deprecation")
            MGMTAPI$MakeDeviceSettings$DeviceType value = MGMTAPI$MakeDeviceSettings$DeviceType.valueOf(rawValue);
            if (value == null) {
              unknownFields.mergeVarintField(3, rawValue);
            } else {
              bitField0_ |= 0x00000002;
              deviceType_ = rawValue;
            }
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // The partly filled message is attached to the exception. The finally block still runs, so
      // the list and the unknown fields are frozen on failure too.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // Only a list this constructor allocated is wrapped. The shared empty default is left as is.
      if (((mutable_bitField0_ & 0x00000002) != 0)) {
        subjectId_ = subjectId_.getUnmodifiableView();
      }
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
      getDescriptor() {
    return MGMTAPI.internal_static_peldavik_json_SubjectList_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return MGMTAPI.internal_static_peldavik_json_SubjectList_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            MGMTAPI$SubjectList.class, MGMTAPI$SubjectList$Builder.class);
  }

  /**
   * Bit 0x1 marks `type` as set and bit 0x2 marks `deviceType` as set. `has*`, `writeTo`,
   * `getSerializedSize`, `equals` and `hashCode` all read these bits.
   */
  int bitField0_;
  public static final int TYPE_FIELD_NUMBER = 1;
  /**
   * Holds the raw enum number rather than the constant. `getType` maps it when called.
   */
  int type_;
  /**
   * @return Whether the type field is set.
   */
  @Override
  public boolean hasType() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * @return The type.
   */
  @SuppressWarnings("deprecation")
  @Override
  public MGMTAPI$SubjectList$Type getType() {
    @SuppressWarnings("deprecation")
    MGMTAPI$SubjectList$Type result = MGMTAPI$SubjectList$Type.valueOf(type_);
    // Returns `DEVICE` when the stored number has no matching constant.
    return result == null ? MGMTAPI$SubjectList$Type.DEVICE : result;
  }

  public static final int SUBJECT_ID_FIELD_NUMBER = 2;
  LazyStringList subjectId_;
  /**
   * @return A list containing the subjectId.
   */
  @Override
  public ProtocolStringList
      getSubjectIdList() {
    // Returns the stored list itself, with no copy made. After stream parsing with at least one
    // id, it is an unmodifiable view.
    return subjectId_;
  }
  /**
   * @return The count of subjectId.
   */
  @Override
  public int getSubjectIdCount() {
    return subjectId_.size();
  }
  /**
   * @param index The index of the element to return.
   * @return The subjectId at the given index.
   */
  @Override
  public String getSubjectId(int index) {
    // An index outside 0 to count-1 throws from the list.
    return subjectId_.get(index);
  }
  /**
   * @param index The index of the value to return.
   * @return The bytes of the subjectId at the given index.
   */
  @Override
  public ByteString
      getSubjectIdBytes(int index) {
    return subjectId_.getByteString(index);
  }

  public static final int DEVICETYPE_FIELD_NUMBER = 3;
  int deviceType_;
  /**
   * @return Whether the deviceType field is set.
   */
  @Override
  public boolean hasDeviceType() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * @return The deviceType.
   */
  @SuppressWarnings("deprecation")
  @Override
  public MGMTAPI$MakeDeviceSettings$DeviceType getDeviceType() {
    @SuppressWarnings("deprecation")
    MGMTAPI$MakeDeviceSettings$DeviceType result = MGMTAPI$MakeDeviceSettings$DeviceType.valueOf(deviceType_);
    // Returns `REGISTRY` when the stored number has no matching constant.
    return result == null ? MGMTAPI$MakeDeviceSettings$DeviceType.REGISTRY : result;
  }

  /**
   * -1 means not yet checked, 0 means false and 1 means true. No field here is required, so the
   * first call stores 1 and every call returns true.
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
    // Each subject id is written with its own tag, between the two enums, so field-number order is
    // kept.
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeEnum(1, type_);
    }
    for (int i = 0; i < subjectId_.size(); i++) {
      // `getRaw` hands over the element in its stored form, String or `ByteString`, without
      // forcing a conversion.
      GeneratedMessageV3.writeString(output, 2, subjectId_.getRaw(i));
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      output.writeEnum(3, deviceType_);
    }
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // -1 means not computed yet. Later calls return the cached value.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      size += CodedOutputStream.computeEnumSize(1, type_);
    }
    {
      int dataSize = 0;
      for (int i = 0; i < subjectId_.size(); i++) {
        dataSize += computeStringSizeNoTag(subjectId_.getRaw(i));
      }
      size += dataSize;
      // Each id costs one tag byte, because tag 18 fits in one varint byte. For example, ids "a"
      // and "bc" give dataSize (1+1)+(1+2)=5, and adding 2 tag bytes gives 7.
      size += 1 * getSubjectIdList().size();
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += CodedOutputStream.computeEnumSize(3, deviceType_);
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
    // Objects that are not a `SubjectList` are left to the superclass comparison.
    if (!(obj instanceof MGMTAPI$SubjectList)) {
      return super.equals(obj);
    }
    MGMTAPI$SubjectList other = (MGMTAPI$SubjectList) obj;

    // Presence is compared before values, so a message with `type` unset differs from one with
    // `type` set to 0.
    if (hasType() != other.hasType()) return false;
    if (hasType()) {
      if (type_ != other.type_) return false;
    }
    if (!getSubjectIdList()
        .equals(other.getSubjectIdList())) return false;
    if (hasDeviceType() != other.hasDeviceType()) return false;
    if (hasDeviceType()) {
      if (deviceType_ != other.deviceType_) return false;
    }
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // A stored 0 counts as not computed. A hash that really comes out as 0 is recomputed on every
    // call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    // Each present field adds its field number and then its value, each mixed in with a different
    // prime.
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasType()) {
      hash = (37 * hash) + TYPE_FIELD_NUMBER;
      hash = (53 * hash) + type_;
    }
    // An empty list adds nothing, which matches `equals` treating all empty lists as equal.
    if (getSubjectIdCount() > 0) {
      hash = (37 * hash) + SUBJECT_ID_FIELD_NUMBER;
      hash = (53 * hash) + getSubjectIdList().hashCode();
    }
    if (hasDeviceType()) {
      hash = (37 * hash) + DEVICETYPE_FIELD_NUMBER;
      hash = (53 * hash) + deviceType_;
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Every `parseFrom` overload hands its input to `PARSER`. The `InputStream` and
   * `CodedInputStream` forms use `parseWithIOException`, which lets plain `IOException`s through.
   */
  public static MGMTAPI$SubjectList parseFrom(
      java.nio.ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MGMTAPI$SubjectList parseFrom(
      java.nio.ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MGMTAPI$SubjectList parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MGMTAPI$SubjectList parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MGMTAPI$SubjectList parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MGMTAPI$SubjectList parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MGMTAPI$SubjectList parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static MGMTAPI$SubjectList parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads a varint length prefix first and then exactly that many bytes. This allows several
   * messages to be read in sequence from one stream.
   */
  public static MGMTAPI$SubjectList parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static MGMTAPI$SubjectList parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static MGMTAPI$SubjectList parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static MGMTAPI$SubjectList parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public MGMTAPI$SubjectList$Builder newBuilderForType() { return newBuilder(); }
  public static MGMTAPI$SubjectList$Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static MGMTAPI$SubjectList$Builder newBuilder(MGMTAPI$SubjectList prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public MGMTAPI$SubjectList$Builder toBuilder() {
    // The default instance holds only defaults, so its builder skips the merge.
    return this == DEFAULT_INSTANCE
        ? new MGMTAPI$SubjectList$Builder() : new MGMTAPI$SubjectList$Builder().mergeFrom(this);
  }

  @Override
  protected MGMTAPI$SubjectList$Builder newBuilderForType(
      BuilderParent parent) {
    // The parent is passed to the builder so that a builder nested in another one is tied to its
    // enclosing builder.
    MGMTAPI$SubjectList$Builder builder = new MGMTAPI$SubjectList$Builder(parent);
    return builder;
  }

  /**
   * Built once in the static initializer. `getDefaultInstance` returns it, and `newBuilder` and
   * the equality shortcut in `toBuilder` use it.
   */
  private static final MGMTAPI$SubjectList DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new MGMTAPI$SubjectList();
  }

  public static MGMTAPI$SubjectList getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * A single parser instance is shared by all the static parse methods, `parser()` and
   * `getParserForType()`.
   */
  @SuppressWarnings("deprecation")
  public static final Parser<MGMTAPI$SubjectList>
      PARSER = new SubjectListParser();

  public static Parser<MGMTAPI$SubjectList> parser() {
    return PARSER;
  }

  @Override
  public Parser<MGMTAPI$SubjectList> getParserForType() {
    return PARSER;
  }

  @Override
  public MGMTAPI$SubjectList getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
