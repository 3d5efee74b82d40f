/*
 * Holds an immutable request message made of a repeated uuid string list, two optional booleans
 * and an optional tenant domain string, and converts it to and from protobuf wire format. Parsing
 * runs through PARSER, which calls the stream constructor. That constructor reads tags until the
 * input ends, fills the fields, sets presence bits in bitField0_ and keeps unrecognized fields in
 * unknownFields. Writing, size calculation, equality and hashing read the same presence bits, so
 * an optional field is only written, counted or compared when its bit is set. Editable copies come
 * from the builder through newBuilder or toBuilder.
 */
package com.peldavik.proto;

import com.google.protobuf.GeneratedMessageV3.BuilderParent;
import com.google.protobuf.GeneratedMessageV3.FieldAccessorTable;
import com.google.protobuf.GeneratedMessageV3.UnusedPrivateParameter;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;

/**
 * Protobuf type {@code peldavik.json.GetVolumeMappingInfosRequest}
 */
public final class MGMTAPI$GetVolumeMappingInfosRequest extends
    com.google.protobuf.GeneratedMessageV3 implements
    MGMTAPI$GetVolumeMappingInfosRequestOrBuilder {
private static final long serialVersionUID = 0L;
  // Use MGMTAPI$GetVolumeMappingInfosRequest.newBuilder() to construct.
  MGMTAPI$GetVolumeMappingInfosRequest(com.google.protobuf.GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }
  /**
   * Builds the empty message: uuid_ points at the shared empty list and the tenant domain is the
   * empty string. No presence bit is set, so every optional field reads as absent.
   */
  private MGMTAPI$GetVolumeMappingInfosRequest() {
    uuid_ = com.google.protobuf.LazyStringArrayList.EMPTY;
    tenantDomain_ = "";
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    return new MGMTAPI$GetVolumeMappingInfosRequest();
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  /**
   * Reads one message from the stream, field by field. A field that appears more than once behaves
   * differently by kind: for the boolean and string fields the last value wins, and for uuid each
   * occurrence is appended.
   */
  MGMTAPI$GetVolumeMappingInfosRequest(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Bit 1 records whether uuid_ has already been swapped from the shared empty list to a private
    // mutable list. Without this check the first add would try to change the shared list.
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // Each tag is the field number shifted left by three, combined with the wire type. For
        // example, 10 is field 1 with wire type 2 (length-delimited), and 16 is field 2 with wire
        // type 0 (varint).
        int tag = input.readTag();
        switch (tag) {
          // A zero tag means the input has ended, so parsing stops normally.
          case 0:
            done = true;
            break;
          // Field 1 (uuid) is kept as raw bytes in a lazy list, so UTF-8 decoding is put off until
          // an element is read as a String.
          case 10: {
              com.google.protobuf.ByteString bs = input.readBytes();
              if (!((mutable_bitField0_ & 0x00000001) != 0)) {
                uuid_ = new com.google.protobuf.LazyStringArrayList();
                mutable_bitField0_ |= 0x00000001;
              }
              uuid_.add(bs);
              break;
          }
          // Field 2 sets presence bit 0x1, so hasOBSOLETEIncludeDeleted can tell an explicit false
          // apart from an absent value.
          case 16: {
            bitField0_ |= 0x00000001;
            oBSOLETEIncludeDeleted_ = input.readBool();
            break;
          }
          // Field 3 stores the raw bytes and sets presence bit 0x2; getTenantDomain decodes them
          // later.
          case 26: {
            com.google.protobuf.ByteString bs = input.readBytes();
            bitField0_ |= 0x00000002;
            tenantDomain_ = bs;
            break;
          }
          case 32: {
            bitField0_ |= 0x00000004;
            includeMirrored_ = input.readBool();
            break;
          }
          // Unknown tags are kept in unknownFields so they are written back out unchanged.
          // parseUnknownField returns false on an end-group tag, and that also ends the loop.
          default: {
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // The partly built message is attached to the exception so callers can inspect whatever was
      // read before the failure.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
    } finally {
      // This runs even when parsing fails. It freezes the list so that neither the finished
      // message nor a partly parsed one can have its uuids changed afterwards.
      if (((mutable_bitField0_ & 0x00000001) != 0)) {
        uuid_ = uuid_.getUnmodifiableView();
      }
      // Unknown fields and extensions are made immutable last, once no more fields can be added.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final com.google.protobuf.Descriptors.Descriptor
      getDescriptor() {
    return com.peldavik.proto.MGMTAPI.internal_static_peldavik_json_GetVolumeMappingInfosRequest_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return com.peldavik.proto.MGMTAPI.internal_static_peldavik_json_GetVolumeMappingInfosRequest_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            com.peldavik.proto.MGMTAPI$GetVolumeMappingInfosRequest.class, com.peldavik.proto.MGMTAPI$GetVolumeMappingInfosRequest$Builder.class);
  }

  /**
   * Presence bits for the optional fields: 0x1 is field 2, 0x2 is field 3 and 0x4 is field 4. The
   * repeated uuid field has no bit; an empty list means it is absent.
   */
  int bitField0_;
  public static final int UUID_FIELD_NUMBER = 1;
  /**
   * Elements may be stored as String or as ByteString. The getters convert between them on demand.
   */
  com.google.protobuf.LazyStringList uuid_;
  /**
   * <code>repeated string uuid = 1;</code>
   */
  public com.google.protobuf.ProtocolStringList
      getUuidList() {
    return uuid_;
  }
  /**
   * <code>repeated string uuid = 1;</code>
   */
  public int getUuidCount() {
    return uuid_.size();
  }
  /**
   * <code>repeated string uuid = 1;</code>
   */
  public String getUuid(int index) {
    return uuid_.get(index);
  }
  /**
   * <code>repeated string uuid = 1;</code>
   */
  public com.google.protobuf.ByteString
      getUuidBytes(int index) {
    return uuid_.getByteString(index);
  }

  public static final int OBSOLETE_INCLUDE_DELETED_FIELD_NUMBER = 2;
  boolean oBSOLETEIncludeDeleted_;
  /**
   * <code>optional bool OBSOLETE_include_deleted = 2;</code>
   */
  public boolean hasOBSOLETEIncludeDeleted() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <code>optional bool OBSOLETE_include_deleted = 2;</code>
   */
  public boolean getOBSOLETEIncludeDeleted() {
    return oBSOLETEIncludeDeleted_;
  }

  public static final int TENANT_DOMAIN_FIELD_NUMBER = 3;
  /**
   * Holds either a String or a ByteString, and the getters swap in whichever form they convert to.
   * It is volatile so other threads see the new reference.
   */
  volatile Object tenantDomain_;
  /**
   * <code>optional string tenant_domain = 3;</code>
   */
  public boolean hasTenantDomain() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <code>optional string tenant_domain = 3;</code>
   */
  public String getTenantDomain() {
    // Read the field once into a local, since another thread may replace the field between the
    // check and the cast.
    Object ref = tenantDomain_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      com.google.protobuf.ByteString bs = 
          (com.google.protobuf.ByteString) ref;
      String s = bs.toStringUtf8();
      // The decoded String is cached only when the bytes are valid UTF-8. Otherwise the field
      // keeps the ByteString, and each call decodes it again, with invalid sequences replaced.
      if (bs.isValidUtf8()) {
        tenantDomain_ = s;
      }
      return s;
    }
  }
  /**
   * <code>optional string tenant_domain = 3;</code>
   */
  public com.google.protobuf.ByteString
      getTenantDomainBytes() {
    // The inverse of getTenantDomain: a String is encoded to UTF-8 once, and the resulting
    // ByteString replaces it in the field.
    Object ref = tenantDomain_;
    if (ref instanceof String) {
      com.google.protobuf.ByteString b = 
          com.google.protobuf.ByteString.copyFromUtf8(
              (String) ref);
      tenantDomain_ = b;
      return b;
    } else {
      return (com.google.protobuf.ByteString) ref;
    }
  }

  public static final int INCLUDE_MIRRORED_FIELD_NUMBER = 4;
  boolean includeMirrored_;
  /**
   * <pre>
   * mirrored volumes
   * </pre>
   *
   * <code>optional bool include_mirrored = 4;</code>
   */
  public boolean hasIncludeMirrored() {
    return ((bitField0_ & 0x00000004) != 0);
  }
  /**
   * <pre>
   * mirrored volumes
   * </pre>
   *
   * <code>optional bool include_mirrored = 4;</code>
   */
  public boolean getIncludeMirrored() {
    return includeMirrored_;
  }

  /**
   * Cache for isInitialized: -1 means not yet checked, 1 means initialized and 0 means not
   * initialized.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // The message has no required fields, so the check always succeeds; the result is cached as 1
    // after the first call.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(com.google.protobuf.CodedOutputStream output)
                      throws IOException {
    // Fields are written in field-number order, and each uuid element is written as its own field
    // 1 record.
    for (int i = 0; i < uuid_.size(); i++) {
      com.google.protobuf.GeneratedMessageV3.writeString(output, 1, uuid_.getRaw(i));
    }
    // Optional fields are written only when their presence bit is set. An unset false or empty
    // string therefore adds no bytes.
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeBool(2, oBSOLETEIncludeDeleted_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      com.google.protobuf.GeneratedMessageV3.writeString(output, 3, tenantDomain_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      output.writeBool(4, includeMirrored_);
    }
    // Unknown fields from parsing are written last, after the known fields.
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize is -1 until the first call. The message is immutable, so the cached size stays
    // valid.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    {
      // Example: two 36-character uuids each cost 1 length byte plus 36 bytes, giving dataSize 74.
      // The line below then adds 2 tag bytes, for 76 in total.
      int dataSize = 0;
      for (int i = 0; i < uuid_.size(); i++) {
        dataSize += computeStringSizeNoTag(uuid_.getRaw(i));
      }
      size += dataSize;
      // The field 1 tag (value 10) fits in one byte, so each element adds exactly one tag byte.
      size += 1 * getUuidList().size();
    }
    if (((bitField0_ & 0x00000001) != 0)) {
      size += com.google.protobuf.CodedOutputStream
        .computeBoolSize(2, oBSOLETEIncludeDeleted_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += com.google.protobuf.GeneratedMessageV3.computeStringSize(3, tenantDomain_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      size += com.google.protobuf.CodedOutputStream
        .computeBoolSize(4, includeMirrored_);
    }
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    // The same instance compares equal at once, without checking any fields.
    if (obj == this) {
     return true;
    }
    // For other types the check is handed to the base class comparison.
    if (!(obj instanceof MGMTAPI$GetVolumeMappingInfosRequest)) {
      return super.equals(obj);
    }
    MGMTAPI$GetVolumeMappingInfosRequest other = (MGMTAPI$GetVolumeMappingInfosRequest) obj;

    if (!getUuidList()
        .equals(other.getUuidList())) return false;
    // Presence is compared before the value, so a field that is unset in both messages counts as
    // equal whatever value is stored.
    if (hasOBSOLETEIncludeDeleted() != other.hasOBSOLETEIncludeDeleted()) return false;
    if (hasOBSOLETEIncludeDeleted()) {
      if (getOBSOLETEIncludeDeleted()
          != other.getOBSOLETEIncludeDeleted()) return false;
    }
    if (hasTenantDomain() != other.hasTenantDomain()) return false;
    if (hasTenantDomain()) {
      if (!getTenantDomain()
          .equals(other.getTenantDomain())) return false;
    }
    if (hasIncludeMirrored() != other.hasIncludeMirrored()) return false;
    if (hasIncludeMirrored()) {
      if (getIncludeMirrored()
          != other.getIncludeMirrored()) return false;
    }
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Zero means the hash has not been computed yet. If the computed hash happens to be zero, it
    // is recomputed on every call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // The descriptor is mixed in first, and each present field then adds its field number and its
    // value. This keeps the hash consistent with equals, which ignores absent fields.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    if (getUuidCount() > 0) {
      hash = (37 * hash) + UUID_FIELD_NUMBER;
      hash = (53 * hash) + getUuidList().hashCode();
    }
    if (hasOBSOLETEIncludeDeleted()) {
      hash = (37 * hash) + OBSOLETE_INCLUDE_DELETED_FIELD_NUMBER;
      hash = (53 * hash) + com.google.protobuf.Internal.hashBoolean(
          getOBSOLETEIncludeDeleted());
    }
    if (hasTenantDomain()) {
      hash = (37 * hash) + TENANT_DOMAIN_FIELD_NUMBER;
      hash = (53 * hash) + getTenantDomain().hashCode();
    }
    if (hasIncludeMirrored()) {
      hash = (37 * hash) + INCLUDE_MIRRORED_FIELD_NUMBER;
      hash = (53 * hash) + com.google.protobuf.Internal.hashBoolean(
          getIncludeMirrored());
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static MGMTAPI$GetVolumeMappingInfosRequest parseFrom(
      java.nio.ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MGMTAPI$GetVolumeMappingInfosRequest parseFrom(
      java.nio.ByteBuffer data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MGMTAPI$GetVolumeMappingInfosRequest parseFrom(
      com.google.protobuf.ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MGMTAPI$GetVolumeMappingInfosRequest parseFrom(
      com.google.protobuf.ByteString data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MGMTAPI$GetVolumeMappingInfosRequest parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static MGMTAPI$GetVolumeMappingInfosRequest parseFrom(
      byte[] data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static MGMTAPI$GetVolumeMappingInfosRequest parseFrom(InputStream input)
      throws IOException {
    return com.google.protobuf.GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static MGMTAPI$GetVolumeMappingInfosRequest parseFrom(
      InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return com.google.protobuf.GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static MGMTAPI$GetVolumeMappingInfosRequest parseDelimitedFrom(InputStream input)
      throws IOException {
    return com.google.protobuf.GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static MGMTAPI$GetVolumeMappingInfosRequest parseDelimitedFrom(
      InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return com.google.protobuf.GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static MGMTAPI$GetVolumeMappingInfosRequest parseFrom(
      com.google.protobuf.CodedInputStream input)
      throws IOException {
    return com.google.protobuf.GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static MGMTAPI$GetVolumeMappingInfosRequest parseFrom(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return com.google.protobuf.GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public MGMTAPI$GetVolumeMappingInfosRequest$Builder newBuilderForType() { return newBuilder(); }
  public static MGMTAPI$GetVolumeMappingInfosRequest$Builder newBuilder() {
    // Every new builder starts from the empty default message.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static MGMTAPI$GetVolumeMappingInfosRequest$Builder newBuilder(com.peldavik.proto.MGMTAPI$GetVolumeMappingInfosRequest prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public MGMTAPI$GetVolumeMappingInfosRequest$Builder toBuilder() {
    // For the default instance, a fresh builder already matches its contents, so the merge step is
    // skipped.
    return this == DEFAULT_INSTANCE
        ? new MGMTAPI$GetVolumeMappingInfosRequest$Builder() : new MGMTAPI$GetVolumeMappingInfosRequest$Builder().mergeFrom(this);
  }

  @Override
  protected MGMTAPI$GetVolumeMappingInfosRequest$Builder newBuilderForType(
      BuilderParent parent) {
    MGMTAPI$GetVolumeMappingInfosRequest$Builder builder = new MGMTAPI$GetVolumeMappingInfosRequest$Builder(parent);
    return builder;
  }

  /**
   * A shared empty message that is created once, when the class loads. getDefaultInstance and
   * newBuilder both start from it.
   */
  private static final com.peldavik.proto.MGMTAPI$GetVolumeMappingInfosRequest DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new com.peldavik.proto.MGMTAPI$GetVolumeMappingInfosRequest();
  }

  public static com.peldavik.proto.MGMTAPI$GetVolumeMappingInfosRequest getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * All parseFrom and parseDelimitedFrom overloads delegate to this parser, directly or through
   * the parseWithIOException helpers.
   */
  public static final com.google.protobuf.Parser<MGMTAPI$GetVolumeMappingInfosRequest>
      PARSER = new com.google.protobuf.AbstractParser<MGMTAPI$GetVolumeMappingInfosRequest>() {
    @Override
    public MGMTAPI$GetVolumeMappingInfosRequest parsePartialFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Parsing is done entirely by the stream constructor. The name parsePartialFrom means no
      // required-field check is made here.
      return new MGMTAPI$GetVolumeMappingInfosRequest(input, extensionRegistry);
    }
  };

  public static com.google.protobuf.Parser<MGMTAPI$GetVolumeMappingInfosRequest> parser() {
    return PARSER;
  }

  @Override
  public com.google.protobuf.Parser<MGMTAPI$GetVolumeMappingInfosRequest> getParserForType() {
    return PARSER;
  }

  @Override
  public com.peldavik.proto.MGMTAPI$GetVolumeMappingInfosRequest getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
