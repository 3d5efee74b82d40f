/*
 * Holds one tenant domain configuration record as a protocol-buffer message: a tenant id, a name,
 * lists of network strings and privileged users, a privileged group, an obsolete boolean and a
 * list of VolumeAccess sub-messages. Bytes are decoded by the stream constructor, which reads one
 * tag at a time, and encoded by writeTo; getSerializedSize computes the same byte count in
 * advance. Presence of the four singular fields is tracked as bits in bitField0_, while repeated
 * fields count as present when they have elements. Builders come from newBuilder or toBuilder, and
 * the static parseFrom overloads hand their input to PARSER. Within this class, the only writes
 * after construction are cached string conversions and memoized initialization, size and hash
 * values.
 */
package com.peldavik.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.GeneratedMessageV3.BuilderParent;
import com.google.protobuf.GeneratedMessageV3.FieldAccessorTable;
import com.google.protobuf.GeneratedMessageV3.UnusedPrivateParameter;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.LazyStringList;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolStringList;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Protobuf type {@code peldavik.pbrpc.db.TenantDomainConfiguration}
 */
public  final class TENANTDATAMODEL$TenantDomainConfiguration extends
    GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:peldavik.pbrpc.db.TenantDomainConfiguration)
    TENANTDATAMODEL$TenantDomainConfigurationOrBuilder {
private static final long serialVersionUID = 0L;
  // Use TENANTDATAMODEL$TenantDomainConfiguration.newBuilder() to construct.
  TENANTDATAMODEL$TenantDomainConfiguration(GeneratedMessageV3.Builder<?> builder) {
    // Copies field state out of a finished builder, so the builder, not this class, decides the
    // field values and presence bits.
    super(builder);
  }
  /**
   * Creates the empty message used as DEFAULT_INSTANCE and as the starting point for parsing. The
   * lists start as shared empty immutable instances, and the parse loop swaps each one for a fresh
   * list before its first add.
   */
  private TENANTDATAMODEL$TenantDomainConfiguration() {
    tenantId_ = "";
    name_ = "";
    restrictToNetwork_ = LazyStringArrayList.EMPTY;
    volumeAccess_ = java.util.Collections.emptyList();
    privilegedUser_ = LazyStringArrayList.EMPTY;
    privilegedGroup_ = "";
  }

  /**
   * Lets the runtime reflection layer create a blank instance without a builder.
   */
  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    return new TENANTDATAMODEL$TenantDomainConfiguration();
  }

  @Override
  public final UnknownFieldSet getUnknownFields() {
    return this.unknownFields;
  }
  /**
   * Decodes one message from the stream until tag 0 (end of input) or until parseUnknownField
   * reports an end-group tag. Fields may arrive in any order and may repeat; a later singular
   * value overwrites an earlier one, and repeated values append.
   */
  TENANTDATAMODEL$TenantDomainConfiguration(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    // A null registry fails at once rather than partway through parsing a sub-message.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Local mask, separate from bitField0_, that records which repeated lists have already been
    // replaced by a mutable copy: 0x4 for restrict_to_network, 0x8 for volume_access and 0x20 for
    // privileged_user.
    int mutable_bitField0_ = 0;
    // Collects fields whose numbers this message does not know, so they survive a parse-and-write
    // round trip.
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // Each tag is (field number << 3) | wire type, so 10 is field 1 as a length-delimited
        // value and 40 is field 5 as a varint.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          // Java matches case labels regardless of where they appear, so this default catches only
          // tags not listed below, even though it comes first.
          default: {
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
          // The raw bytes are stored without UTF-8 validation, and getTenantId converts them only
          // when first read.
          case 10: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000001;
            tenantId_ = bs;
            break;
          }
          case 18: {
            ByteString bs = input.readBytes();
            // Happens on the first element only; after that, the bit stays set and later elements
            // go into the same list.
            if (!((mutable_bitField0_ & 0x00000004) == 0x00000004)) {
              restrictToNetwork_ = new LazyStringArrayList();
              mutable_bitField0_ |= 0x00000004;
            }
            restrictToNetwork_.add(bs);
            break;
          }
          // Field 3 is an embedded message: readMessage reads its length prefix and parses the
          // nested VolumeAccess with the same extension registry.
          case 26: {
            if (!((mutable_bitField0_ & 0x00000008) == 0x00000008)) {
              volumeAccess_ = new java.util.ArrayList<TENANTDATAMODEL$TenantDomainConfiguration$VolumeAccess>();
              mutable_bitField0_ |= 0x00000008;
            }
            volumeAccess_.add(
                (TENANTDATAMODEL$TenantDomainConfiguration$VolumeAccess) input.readMessage(TENANTDATAMODEL$TenantDomainConfiguration$VolumeAccess.PARSER, extensionRegistry));
            break;
          }
          case 34: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000002;
            name_ = bs;
            break;
          }
          // Tag 40 is field 5 with varint wire type. Its presence bit is 0x4 in bitField0_, which
          // is a different mask from the 0x4 used for restrict_to_network in mutable_bitField0_.
          case 40: {
            bitField0_ |= 0x00000004;
            oBSOLETEDefault_ = input.readBool();
            break;
          }
          // Tag 50 is field 6 (6 << 3 | 2), and each occurrence adds one privileged user.
          case 50: {
            ByteString bs = input.readBytes();
            if (!((mutable_bitField0_ & 0x00000020) == 0x00000020)) {
              privilegedUser_ = new LazyStringArrayList();
              mutable_bitField0_ |= 0x00000020;
            }
            privilegedUser_.add(bs);
            break;
          }
          // Tag 58 is field 7 (7 << 3 | 2), and its presence bit is 0x8.
          case 58: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000008;
            privilegedGroup_ = bs;
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaches the partly filled message to the exception so callers can inspect what was read
      // before the failure.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      // Plain I/O errors are wrapped so that every parse failure reaches the caller as the same
      // protocol-buffer exception type.
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // Runs on success and failure alike, so even a partial message exposes only read-only views
      // of lists it created. Lists never replaced are still the shared empty instances and need no
      // wrapping.
      if (((mutable_bitField0_ & 0x00000004) == 0x00000004)) {
        restrictToNetwork_ = restrictToNetwork_.getUnmodifiableView();
      }
      if (((mutable_bitField0_ & 0x00000008) == 0x00000008)) {
        volumeAccess_ = java.util.Collections.unmodifiableList(volumeAccess_);
      }
      if (((mutable_bitField0_ & 0x00000020) == 0x00000020)) {
        privilegedUser_ = privilegedUser_.getUnmodifiableView();
      }
      // Unknown fields are frozen here too, so the partial message attached to an exception is
      // complete as far as parsing got.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  /**
   * Returns the schema descriptor that the reflection helpers and hashCode rely on.
   */
  public static final Descriptors.Descriptor
      getDescriptor() {
    return TENANTDATAMODEL.internal_static_peldavik_pbrpc_db_TenantDomainConfiguration_descriptor;
  }

  /**
   * Binds reflective field access to this class and its builder class on first use.
   */
  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return TENANTDATAMODEL.internal_static_peldavik_pbrpc_db_TenantDomainConfiguration_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            TENANTDATAMODEL$TenantDomainConfiguration.class, TENANTDATAMODEL$TenantDomainConfiguration$Builder.class);
  }

  /**
   * Presence bits for the singular fields: 0x1 tenant_id, 0x2 name, 0x4 OBSOLETE_default, 0x8
   * privileged_group. Repeated fields have no bit.
   */
  int bitField0_;
  public static final int TENANT_ID_FIELD_NUMBER = 1;
  /**
   * Holds either a String or a ByteString, whichever form was last needed. It is volatile so a
   * conversion cached by one thread is visible to others.
   */
  volatile Object tenantId_;
  /**
   * <code>optional string tenant_id = 1;</code>
   */
  @Override
  public boolean hasTenantId() {
    // The bit can be set even when the value is the empty string, so an explicitly set empty id
    // still counts as present.
    return ((bitField0_ & 0x00000001) == 0x00000001);
  }
  /**
   * <code>optional string tenant_id = 1;</code>
   */
  @Override
  public String getTenantId() {
    // Reads the field once into a local so a concurrent swap between String and ByteString cannot
    // change the branch taken.
    Object ref = tenantId_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      // Invalid UTF-8 still decodes, with replacement characters, but then the raw bytes are kept
      // so writeTo re-emits exactly what was received.
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        tenantId_ = s;
      }
      return s;
    }
  }
  /**
   * <code>optional string tenant_id = 1;</code>
   */
  @Override
  public ByteString
      getTenantIdBytes() {
    Object ref = tenantId_;
    if (ref instanceof String) {
      // Converts a cached String back to bytes and stores the bytes, so the field flips to
      // whichever form was requested last.
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      tenantId_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  /**
   * Field numbers follow the schema, not declaration order: name is field 4 even though it is
   * declared second here.
   */
  public static final int NAME_FIELD_NUMBER = 4;
  volatile Object name_;
  /**
   * <code>optional string name = 4;</code>
   */
  @Override
  public boolean hasName() {
    // Presence is read from bit 0x2, which both the parse loop and writeTo use for this field.
    return ((bitField0_ & 0x00000002) == 0x00000002);
  }
  /**
   * <code>optional string name = 4;</code>
   */
  @Override
  public String getName() {
    // Uses the same lazy conversion as getTenantId: the decoded String is cached only when the
    // bytes are valid UTF-8.
    Object ref = name_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        name_ = s;
      }
      return s;
    }
  }
  /**
   * <code>optional string name = 4;</code>
   */
  @Override
  public ByteString
      getNameBytes() {
    Object ref = name_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      name_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int RESTRICT_TO_NETWORK_FIELD_NUMBER = 2;
  /**
   * Either the shared empty list, or, after parsing, a read-only view whose elements are decoded
   * from ByteString to String on first access.
   */
  LazyStringList restrictToNetwork_;
  /**
   * <pre>
   * networks to restrict access
   * </pre>
   *
   * <code>repeated string restrict_to_network = 2;</code>
   * @return A list containing the restrictToNetwork.
   */
  public ProtocolStringList
      getRestrictToNetworkList() {
    // Returns the stored list itself, so callers see the read-only view set up by the parser or by
    // the builder.
    return restrictToNetwork_;
  }
  /**
   * <pre>
   * networks to restrict access
   * </pre>
   *
   * <code>repeated string restrict_to_network = 2;</code>
   * @return The count of restrictToNetwork.
   */
  public int getRestrictToNetworkCount() {
    return restrictToNetwork_.size();
  }
  /**
   * <pre>
   * networks to restrict access
   * </pre>
   *
   * <code>repeated string restrict_to_network = 2;</code>
   * @param index The index of the element to return.
   * @return The restrictToNetwork at the given index.
   */
  public String getRestrictToNetwork(int index) {
    // An index outside 0 to count minus 1 throws from the list's get.
    return restrictToNetwork_.get(index);
  }
  /**
   * <pre>
   * networks to restrict access
   * </pre>
   *
   * <code>repeated string restrict_to_network = 2;</code>
   * @param index The index of the value to return.
   * @return The bytes of the restrictToNetwork at the given index.
   */
  public ByteString
      getRestrictToNetworkBytes(int index) {
    // Returns the element's bytes without needing a String conversion.
    return restrictToNetwork_.getByteString(index);
  }

  public static final int VOLUME_ACCESS_FIELD_NUMBER = 3;
  /**
   * After parsing, this is an unmodifiable wrapper around the list the parse loop filled; before
   * any element it is the shared empty list.
   */
  List<TENANTDATAMODEL$TenantDomainConfiguration$VolumeAccess> volumeAccess_;
  /**
   * <code>repeated .peldavik.pbrpc.db.TenantDomainConfiguration.VolumeAccess volume_access = 3;</code>
   */
  @Override
  public List<TENANTDATAMODEL$TenantDomainConfiguration$VolumeAccess> getVolumeAccessList() {
    // Returns the same list object as getVolumeAccessOrBuilderList, because each message also
    // serves as its own OrBuilder view.
    return volumeAccess_;
  }
  /**
   * <code>repeated .peldavik.pbrpc.db.TenantDomainConfiguration.VolumeAccess volume_access = 3;</code>
   */
  @Override
  public List<? extends TENANTDATAMODEL$TenantDomainConfiguration$VolumeAccessOrBuilder> 
      getVolumeAccessOrBuilderList() {
    // The wildcard type lets the message list stand in for the read-only OrBuilder view without
    // copying.
    return volumeAccess_;
  }
  /**
   * <code>repeated .peldavik.pbrpc.db.TenantDomainConfiguration.VolumeAccess volume_access = 3;</code>
   */
  @Override
  public int getVolumeAccessCount() {
    return volumeAccess_.size();
  }
  /**
   * <code>repeated .peldavik.pbrpc.db.TenantDomainConfiguration.VolumeAccess volume_access = 3;</code>
   */
  @Override
  public TENANTDATAMODEL$TenantDomainConfiguration$VolumeAccess getVolumeAccess(int index) {
    return volumeAccess_.get(index);
  }
  /**
   * <code>repeated .peldavik.pbrpc.db.TenantDomainConfiguration.VolumeAccess volume_access = 3;</code>
   */
  @Override
  public TENANTDATAMODEL$TenantDomainConfiguration$VolumeAccessOrBuilder getVolumeAccessOrBuilder(
      int index) {
    return volumeAccess_.get(index);
  }

  public static final int OBSOLETE_DEFAULT_FIELD_NUMBER = 5;
  /**
   * Defaults to false; hasOBSOLETEDefault tells an explicit false apart from an absent value.
   */
  boolean oBSOLETEDefault_;
  /**
   * <code>optional bool OBSOLETE_default = 5;</code>
   */
  @Override
  public boolean hasOBSOLETEDefault() {
    // Bit 0x4 is set only when tag 40 was read or a builder set the field.
    return ((bitField0_ & 0x00000004) == 0x00000004);
  }
  /**
   * <code>optional bool OBSOLETE_default = 5;</code>
   */
  @Override
  public boolean getOBSOLETEDefault() {
    // Returns false when the field is absent, so check hasOBSOLETEDefault when the difference
    // matters.
    return oBSOLETEDefault_;
  }

  public static final int PRIVILEGED_USER_FIELD_NUMBER = 6;
  /**
   * Same layout as restrictToNetwork_: raw bytes from parsing, decoded lazily, behind a read-only
   * view once parsing ends.
   */
  LazyStringList privilegedUser_;
  /**
   * <code>repeated string privileged_user = 6;</code>
   * @return A list containing the privilegedUser.
   */
  public ProtocolStringList
      getPrivilegedUserList() {
    return privilegedUser_;
  }
  /**
   * <code>repeated string privileged_user = 6;</code>
   * @return The count of privilegedUser.
   */
  public int getPrivilegedUserCount() {
    return privilegedUser_.size();
  }
  /**
   * <code>repeated string privileged_user = 6;</code>
   * @param index The index of the element to return.
   * @return The privilegedUser at the given index.
   */
  public String getPrivilegedUser(int index) {
    return privilegedUser_.get(index);
  }
  /**
   * <code>repeated string privileged_user = 6;</code>
   * @param index The index of the value to return.
   * @return The bytes of the privilegedUser at the given index.
   */
  public ByteString
      getPrivilegedUserBytes(int index) {
    return privilegedUser_.getByteString(index);
  }

  public static final int PRIVILEGED_GROUP_FIELD_NUMBER = 7;
  /**
   * Holds either a String or a ByteString, converted the same way as tenantId_. Its presence bit
   * is 0x8.
   */
  volatile Object privilegedGroup_;
  /**
   * <code>optional string privileged_group = 7;</code>
   */
  public boolean hasPrivilegedGroup() {
    return ((bitField0_ & 0x00000008) == 0x00000008);
  }
  /**
   * <code>optional string privileged_group = 7;</code>
   */
  public String getPrivilegedGroup() {
    // An absent field returns the empty string set by the private constructor, so use
    // hasPrivilegedGroup to detect presence.
    Object ref = privilegedGroup_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        privilegedGroup_ = s;
      }
      return s;
    }
  }
  /**
   * <code>optional string privileged_group = 7;</code>
   */
  public ByteString
      getPrivilegedGroupBytes() {
    // Caches the encoded bytes, so repeated serialization does not encode the String again.
    Object ref = privilegedGroup_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      privilegedGroup_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  /**
   * Three states: -1 not yet checked, 0 false, 1 true.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // The message has no required fields and no checks here, so the result is always true, and it
    // is cached after the first call.
    memoizedIsInitialized = 1;
    return true;
  }

  /**
   * Writes the fields in field-number order, 1 through 7, then the unknown fields. Singular fields
   * are written only when their presence bit is set, and repeated fields are written once per
   * element.
   */
  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    if (((bitField0_ & 0x00000001) == 0x00000001)) {
      GeneratedMessageV3.writeString(output, 1, tenantId_);
    }
    // getRaw returns whichever form the element holds, String or ByteString, and writeString
    // encodes either one, so no decoding is forced here.
    for (int i = 0; i < restrictToNetwork_.size(); i++) {
      GeneratedMessageV3.writeString(output, 2, restrictToNetwork_.getRaw(i));
    }
    for (int i = 0; i < volumeAccess_.size(); i++) {
      output.writeMessage(3, volumeAccess_.get(i));
    }
    if (((bitField0_ & 0x00000002) == 0x00000002)) {
      GeneratedMessageV3.writeString(output, 4, name_);
    }
    if (((bitField0_ & 0x00000004) == 0x00000004)) {
      output.writeBool(5, oBSOLETEDefault_);
    }
    for (int i = 0; i < privilegedUser_.size(); i++) {
      GeneratedMessageV3.writeString(output, 6, privilegedUser_.getRaw(i));
    }
    if (((bitField0_ & 0x00000008) == 0x00000008)) {
      GeneratedMessageV3.writeString(output, 7, privilegedGroup_);
    }
    // Unknown fields kept from parsing are written last, so data from newer schemas is passed on
    // unchanged.
    unknownFields.writeTo(output);
  }

  /**
   * Must agree byte-for-byte with writeTo, because callers size their buffers from this value
   * before writing.
   */
  @Override
  public int getSerializedSize() {
    // memoizedSize is -1 until the first computation; after that the cached value is returned.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (((bitField0_ & 0x00000001) == 0x00000001)) {
      size += GeneratedMessageV3.computeStringSize(1, tenantId_);
    }
    {
      // Adds up the payload of each element, that is, its length varint plus its UTF-8 bytes. Tags
      // are counted separately below.
      int dataSize = 0;
      for (int i = 0; i < restrictToNetwork_.size(); i++) {
        dataSize += computeStringSizeNoTag(restrictToNetwork_.getRaw(i));
      }
      size += dataSize;
      // Tag 18 fits in one byte, so each element adds one tag byte. For example, the elements "a"
      // and "bc" give a payload of 2 + 3, plus 2 tag bytes, for 7 bytes in all.
      size += 1 * getRestrictToNetworkList().size();
    }
    // computeMessageSize covers the tag, the length prefix and the nested message's own serialized
    // size.
    for (int i = 0; i < volumeAccess_.size(); i++) {
      size += CodedOutputStream
        .computeMessageSize(3, volumeAccess_.get(i));
    }
    if (((bitField0_ & 0x00000002) == 0x00000002)) {
      size += GeneratedMessageV3.computeStringSize(4, name_);
    }
    if (((bitField0_ & 0x00000004) == 0x00000004)) {
      size += CodedOutputStream
        .computeBoolSize(5, oBSOLETEDefault_);
    }
    {
      int dataSize = 0;
      for (int i = 0; i < privilegedUser_.size(); i++) {
        dataSize += computeStringSizeNoTag(privilegedUser_.getRaw(i));
      }
      size += dataSize;
      // Tag 50 for field 6 also fits in one byte, so each element adds one tag byte.
      size += 1 * getPrivilegedUserList().size();
    }
    if (((bitField0_ & 0x00000008) == 0x00000008)) {
      size += GeneratedMessageV3.computeStringSize(7, privilegedGroup_);
    }
    size += unknownFields.getSerializedSize();
    // Caching is sound because this class does not change field contents after construction;
    // converting between String and ByteString keeps the same bytes.
    memoizedSize = size;
    return size;
  }

  /**
   * Compares field by field on decoded values. Singular fields must match in presence before their
   * values are compared, and repeated fields compare as ordered lists.
   */
  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
      return true;
    }
    // Objects of any other type fall back to the superclass comparison instead of returning false
    // directly.
    if (!(obj instanceof TENANTDATAMODEL$TenantDomainConfiguration)) {
      return super.equals(obj);
    }
    TENANTDATAMODEL$TenantDomainConfiguration other = (TENANTDATAMODEL$TenantDomainConfiguration) obj;

    if (hasTenantId() != other.hasTenantId()) return false;
    if (hasTenantId()) {
      if (!getTenantId()
          .equals(other.getTenantId())) return false;
    }
    if (hasName() != other.hasName()) return false;
    if (hasName()) {
      if (!getName()
          .equals(other.getName())) return false;
    }
    // List equality is element by element and in order, so the same networks in a different order
    // make the messages unequal.
    if (!getRestrictToNetworkList()
        .equals(other.getRestrictToNetworkList())) return false;
    if (!getVolumeAccessList()
        .equals(other.getVolumeAccessList())) return false;
    if (hasOBSOLETEDefault() != other.hasOBSOLETEDefault()) return false;
    if (hasOBSOLETEDefault()) {
      if (getOBSOLETEDefault()
          != other.getOBSOLETEDefault()) return false;
    }
    if (!getPrivilegedUserList()
        .equals(other.getPrivilegedUserList())) return false;
    if (hasPrivilegedGroup() != other.hasPrivilegedGroup()) return false;
    if (hasPrivilegedGroup()) {
      if (!getPrivilegedGroup()
          .equals(other.getPrivilegedGroup())) return false;
    }
    // Unknown fields count too, so two messages with equal known fields but different unknown data
    // are not equal.
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  /**
   * Mixes in only fields that are present or non-empty, matching equals, so equal messages always
   * get equal hashes.
   */
  @Override
  public int hashCode() {
    // Zero means not yet computed, and the result is cached in memoizedHashCode.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Starts from the descriptor's hash, then for each present field mixes in its field number
    // with factor 37 and its value with factor 53.
    int hash = 19;
    hash = (41 * hash) + getDescriptor().hashCode();
    if (hasTenantId()) {
      hash = (37 * hash) + TENANT_ID_FIELD_NUMBER;
      hash = (53 * hash) + getTenantId().hashCode();
    }
    if (hasName()) {
      hash = (37 * hash) + NAME_FIELD_NUMBER;
      hash = (53 * hash) + getName().hashCode();
    }
    // An empty repeated list adds nothing, in line with equals, which treats an empty list the
    // same however it was built.
    if (getRestrictToNetworkCount() > 0) {
      hash = (37 * hash) + RESTRICT_TO_NETWORK_FIELD_NUMBER;
      hash = (53 * hash) + getRestrictToNetworkList().hashCode();
    }
    if (getVolumeAccessCount() > 0) {
      hash = (37 * hash) + VOLUME_ACCESS_FIELD_NUMBER;
      hash = (53 * hash) + getVolumeAccessList().hashCode();
    }
    if (hasOBSOLETEDefault()) {
      hash = (37 * hash) + OBSOLETE_DEFAULT_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashBoolean(
          getOBSOLETEDefault());
    }
    if (getPrivilegedUserCount() > 0) {
      hash = (37 * hash) + PRIVILEGED_USER_FIELD_NUMBER;
      hash = (53 * hash) + getPrivilegedUserList().hashCode();
    }
    if (hasPrivilegedGroup()) {
      hash = (37 * hash) + PRIVILEGED_GROUP_FIELD_NUMBER;
      hash = (53 * hash) + getPrivilegedGroup()
          .hashCode();
    }
    // Unknown fields are mixed in last, because equals compares them as well.
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * All byte-array, ByteBuffer and ByteString overloads go through PARSER and throw
   * InvalidProtocolBufferException on malformed data.
   */
  public static TENANTDATAMODEL$TenantDomainConfiguration parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static TENANTDATAMODEL$TenantDomainConfiguration parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static TENANTDATAMODEL$TenantDomainConfiguration parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static TENANTDATAMODEL$TenantDomainConfiguration parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static TENANTDATAMODEL$TenantDomainConfiguration parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static TENANTDATAMODEL$TenantDomainConfiguration parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * The stream overloads go through helpers that let plain IOExceptions from the stream pass
   * through unwrapped.
   */
  public static TENANTDATAMODEL$TenantDomainConfiguration parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static TENANTDATAMODEL$TenantDomainConfiguration parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads a varint length prefix first, then exactly that many bytes as one message, so several
   * messages can be read from the same stream in turn.
   */
  public static TENANTDATAMODEL$TenantDomainConfiguration parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static TENANTDATAMODEL$TenantDomainConfiguration parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static TENANTDATAMODEL$TenantDomainConfiguration parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static TENANTDATAMODEL$TenantDomainConfiguration parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public TENANTDATAMODEL$TenantDomainConfiguration$Builder newBuilderForType() { return newBuilder(); }
  /**
   * Because toBuilder gives a blank builder for DEFAULT_INSTANCE, this starts from an empty
   * builder and skips the merge step.
   */
  public static TENANTDATAMODEL$TenantDomainConfiguration$Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static TENANTDATAMODEL$TenantDomainConfiguration$Builder newBuilder(TENANTDATAMODEL$TenantDomainConfiguration prototype) {
    // Copies the prototype's fields into a fresh builder: present singular fields overwrite, and
    // repeated fields append.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  /**
   * Any instance other than the default is merged into a new builder, so the builder starts with a
   * copy of this message's values.
   */
  @Override
  public TENANTDATAMODEL$TenantDomainConfiguration$Builder toBuilder() {
    return this == DEFAULT_INSTANCE
        ? new TENANTDATAMODEL$TenantDomainConfiguration$Builder() : new TENANTDATAMODEL$TenantDomainConfiguration$Builder().mergeFrom(this);
  }

  /**
   * Builds a builder attached to a parent builder, used when this message is edited as a nested
   * field of another message.
   */
  @Override
  protected TENANTDATAMODEL$TenantDomainConfiguration$Builder newBuilderForType(
      BuilderParent parent) {
    TENANTDATAMODEL$TenantDomainConfiguration$Builder builder = new TENANTDATAMODEL$TenantDomainConfiguration$Builder(parent);
    return builder;
  }
  /**
   * Shared empty message returned by getDefaultInstance and getDefaultInstanceForType.
   */
  private static final TENANTDATAMODEL$TenantDomainConfiguration DEFAULT_INSTANCE;
  static {
    // Built in a static block with the private constructor, so every field is empty or absent.
    DEFAULT_INSTANCE = new TENANTDATAMODEL$TenantDomainConfiguration();
  }

  public static TENANTDATAMODEL$TenantDomainConfiguration getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Single shared parser, used by the static parseFrom methods and returned by parser and
   * getParserForType.
   */
  public static final Parser<TENANTDATAMODEL$TenantDomainConfiguration>
      PARSER = new KB();

  /**
   * Static access to the same PARSER object, for callers that have no instance.
   */
  public static Parser<TENANTDATAMODEL$TenantDomainConfiguration> parser() {
    return PARSER;
  }

  /**
   * Lets generic code that holds only an instance find the parser for this message type.
   */
  @Override
  public Parser<TENANTDATAMODEL$TenantDomainConfiguration> getParserForType() {
    return PARSER;
  }

  /**
   * Returns the shared empty instance, the same object as getDefaultInstance.
   */
  @Override
  public TENANTDATAMODEL$TenantDomainConfiguration getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
